/*
 * String helpers: pull a value from "key=value;" text, read a whole UTF-8 file or stream into a
 * String, and strip given characters from both ends. The two readers return an empty string after
 * any exception, never partial text.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtil
{

	/**
	 * Uses the first "key=" found anywhere, so "a=1;ba=3" with key "a" gives "1", and "ba=3" alone
	 * with key "a" gives "3". The value runs to the next ';' or the end.
	 */
	public static String getStringValue(String string, String key, String defaultString)
	{
		String ret = defaultString;

		int index = string.indexOf(key + "=");

		if (index != -1)
		{
			String temp = string.substring(index + key.length() + 1);
			index = temp.indexOf(";");
			if (index == -1)
				ret = temp;
			else
				ret = temp.substring(0, index);
		}
		return ret;
	}

	public static String readFromUTF8File(String path)
	{
		InputStream is = null;
		InputStreamReader inReader = null;
		// The file's byte count is used only as an initial capacity hint.
		StringBuilder str = new StringBuilder((int) FileUtil.getFileSize(path));
		try
		{
			File file = new File(path);
			is = new FileInputStream(file);
			inReader = new InputStreamReader(is, "utf8");
			char[] cs = new char[8 * 1024 + 1];
			int result = 0;
			while ((result = inReader.read(cs, 0, 8 * 1024)) > 0)
			{
				// The buffer has one spare slot for this terminator; append copies only result
				// chars, so it never reaches the output.
				cs[result] = '\0';
				str.append(cs, 0, result);
			}
			inReader.close();
			inReader = null;
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (inReader != null)
			{
				try
				{
					inReader.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
			// Drops whatever was read before the failure.
			str = new StringBuilder();
		}
		return str.substring(0);
	}

	public static String readFromUTF8Stream(InputStream is, int size)
	{
		InputStreamReader inReader = null;
		StringBuilder str = new StringBuilder(size);
		try
		{
			inReader = new InputStreamReader(is, "utf8");
			char[] cs = new char[8 * 1024 + 1];
			int result = 0;
			while ((result = inReader.read(cs, 0, 8 * 1024)) > 0)
			{
				cs[result] = '\0';
				str.append(cs, 0, result);
			}
			inReader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (inReader != null)
			{
				try
				{
					inReader.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
			str = new StringBuilder();
		}
		return str.substring(0);
	}

	/**
	 * Handles tag characters one at a time, so order matters: "_-x-_" with tag "-_" strips no '-'
	 * (neither end is '-'), then '_' from both ends, giving "-x-".
	 */
	public static String trim(String str, String tag)
	{
		String ret = str;
		for (int i = 0; i < tag.length(); ++i)
		{
			char c = tag.charAt(i);
			while (ret.indexOf(c) == 0)
				ret = ret.substring(1);
			int index = 0;
			while (ret.length() > 0 && (index = ret.lastIndexOf(c)) == ret.length() - 1)
				ret = ret.substring(0, index);
		}
		return ret;
	}
}
