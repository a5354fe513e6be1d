package app.util;

import java.io.File;

public class FileUtil
{
	public static boolean fileExists(String path)
	{
		return new File(path).exists();
	}

	/**
	 * Creates the folder and its parents; true when the folder exists afterwards.
	 */
	public static boolean makeDirectory(String path)
	{
		File dir = new File(path);
		// mkdirs() returns false when the folder already exists, so the result comes from
		// isDirectory().
		dir.mkdirs();
		return dir.isDirectory();
	}

	/**
	 * The folder part of a path, e.g. "/a/b/c.png" gives "/a/b"; "" when there is none.
	 */
	public static String extractFilePath(String path)
	{
		int index = path.lastIndexOf('/');
		// A bare name such as "c.png" gives "".
		return (index == -1) ? "" : path.substring(0, index);
	}

	public static long getFileSize(String path)
	{
		// A missing file gives 0.
		return new File(path).length();
	}
}
