/*
 * Extracts every entry of a zip file into a target directory as a ThreadCommand step, stopping
 * early when the inherited cancelled flag is set. handleCommand() creates the target directory,
 * then walks the entries in order. It rejects any entry whose resolved path leaves that directory,
 * notifies an optional listener before each entry and copies file contents in 8 KB blocks. With
 * changeExt on, .jpg, .png and .mp3 in output paths are renamed. Failures leave
 * ERR_UNZIP_PATH_ERROR or ERR_UNZIP_INVALID_FORMAT in errorCode, and files written before a
 * failure stay on disk.
 */
package app.pattern;

import app.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipCommand extends ThreadCommand
{
	public final int ERR_UNZIP_INVALID_FORMAT = 2001;
	public final int ERR_UNZIP_PATH_ERROR = 2002;
	
	String filename = null;
	String targetPath = null;
	
	boolean changeExt = false;
	int totalFileCount = 0;
	
	public static interface OnUnzipFileListener
	{
		public void onUnzipFile(String filename, int totalCount, int completedCount);
	}

	OnUnzipFileListener onUnzipFileListener = null;
	
	public UnzipCommand()
	{
		filename = null;
		targetPath = null;
		changeExt = false;
		totalFileCount = 0;
		
		onUnzipFileListener = null;
	}
	
	public void setZipFilename(String filename)
	{
		this.filename = filename;
	}

	public void setTargetPath(String path)
	{
		this.targetPath = path;
	}

	public void setChangeExt(boolean changeExt)
	{
		this.changeExt = changeExt;
	}
		
	/**
	 * Uses the same lock as the notification in handleCommand, so replacing or clearing the
	 * listener waits for a running notification to finish.
	 */
	public void setOnUnzipFileListener(OnUnzipFileListener l)
	{
		synchronized (this)
		{
			onUnzipFileListener = l;
		}
	}
	
	@Override
	public void handleCommand()
	{
		// A failed directory creation stops the command before the zip is opened.
		if(!FileUtil.makeDirectory(targetPath))
		{
			errorCode = ERR_UNZIP_PATH_ERROR;
			return;
		}
			
			
		ZipFile zipFile = null;
		
		FileOutputStream oStream = null;
		InputStream is = null;

		try
		{
			zipFile = new ZipFile(filename);

			totalFileCount = zipFile.size();
			int completedFileCount = 0;
			
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			byte[] buf = new byte[8192];
			
			// Bounded by the entry count from size() as well as the cancel flag; a cancelled run
			// leaves errorCode unchanged.
			while( !cancelled && completedFileCount < totalFileCount )
			{
				ZipEntry zipEntry = entries.nextElement();
				if(zipEntry == null)
					break;

				// The entry name is joined to the target with "/" before renaming, so extension
				// renaming applies to the whole relative path.
				String targetFilename = getTargetFilename(targetPath + "/" + zipEntry.getName());
				// A name such as ../x resolves outside the target and aborts the whole extraction
				// with ERR_UNZIP_INVALID_FORMAT.
				if(!isInsideTargetPath(targetFilename))
				{
					throw new IOException("Invalid Zip Entry : " + zipEntry.getName());
				}
				
				synchronized (this)
				{
					if( onUnzipFileListener != null )
					{
						// completedCount excludes the entry about to be written, so the first call
						// reports 0 of totalCount.
						onUnzipFileListener.onUnzipFile(targetFilename, totalFileCount, completedFileCount);
					}
				}

				// make empty dir
				if(zipEntry.isDirectory())
				{
					FileUtil.makeDirectory(targetFilename);
				}
				else
				{
					FileUtil.makeDirectory(FileUtil.extractFilePath(targetFilename));
					oStream = new FileOutputStream(targetFilename);
					is = zipFile.getInputStream(zipEntry);

					int curSize = 0;
					// Copies exactly the declared uncompressed size; a stream that ends earlier
					// throws and marks the archive invalid.
					int fileSize = (int)zipEntry.getSize();
					
					while(curSize < fileSize)
					{
						int dataRead = is.read(buf, 0, buf.length);
						if(dataRead < 1)
						{
							throw new IOException("Invalid Zip File Format");
						}

						oStream.write(buf, 0, dataRead);
						curSize += dataRead;
					}
					
					oStream.close();
					oStream = null;
					is.close();
					is = null;
				}
				
				++completedFileCount;
                Thread.sleep(1);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			if(oStream != null)
			{
				try { oStream.close(); } catch (IOException e) { }
			}

			if(is != null)
			{
				try { is.close(); } catch (IOException e) { }
			}

			// Every exception, including a rejected path and an interrupted sleep, is reported as
			// ERR_UNZIP_INVALID_FORMAT.
			errorCode = ERR_UNZIP_INVALID_FORMAT;
			return;
		}
		finally
		{
			if(zipFile != null)
			{
				try { zipFile.close(); } catch (IOException e) { }
			}
		}
	}
	
	private boolean isInsideTargetPath(String path) throws IOException
	{
		String base = new File(targetPath).getCanonicalPath();
		String dest = new File(path).getCanonicalPath();
		// Appending the separator stops a sibling such as /data/out2 from matching the base
		// /data/out.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return dest.equals(base) || dest.startsWith(prefix);
	}
	
	String getTargetFilename(String filename)
	{
		String filenameTemp = filename;
		
		if(changeExt)
		{
			
			// replace changes every occurrence, directory names included: pics.jpg/x.png becomes
			// pics.daj/x.dap.
			filenameTemp = filenameTemp.replace(".jpg", ".daj");
			filenameTemp = filenameTemp.replace(".png", ".dap");
			filenameTemp = filenameTemp.replace(".mp3", ".dam");
		}
		
		return filenameTemp;
	}
}
