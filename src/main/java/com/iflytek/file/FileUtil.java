/*
 * Static helpers for moving whole byte arrays to and from files, picking a free base path, and
 * building new byte arrays. writeBytes and readBytes go through java.io streams. getUniqueFilePath
 * probes the file system for a base path whose two extension variants are both absent. copyOfRange
 * and concat only work on arrays, and no method relies on state kept by another.
 */
package com.iflytek.file;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public final class FileUtil
{
	/**
	 * Extensions are stored lowercase and without a leading dot.
	 */
	private static final String[] IMAGE_EXTENSIONS = 
    {
		"png",
		"gif",
		"jpg",
		"ico",
		"tiff",
		"tif",
		"bmp",
		"dib",
		"jfif",
		"jpe",
		"jpeg"
    };
	
	/**
	 * Creates missing parent directories, then streams data into the file in 8 KB chunks,
	 * replacing any earlier content. An IOException is caught and dropped, so the method returns
	 * normally even when the file is absent or only partly written.
	 */
	public static void writeBytes(byte[] data, String file) 
	{
		File save = new File(file);
		if (!save.getParentFile().exists())
		{
			save.getParentFile().mkdirs();
		}
		InputStream is = null;
		OutputStream os = null;
		try
		{
			save.createNewFile();
			os = new FileOutputStream(save);
			is = new ByteArrayInputStream(data);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1)
			{
				os.write(buffer, 0, len);
			}
			os.flush();
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
				}
			}

			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Returns path unchanged when neither path+ext1 nor path+ext2 exists. Otherwise it tries
	 * path-N with N starting at 1, adding a random 1..step after each miss, while step runs 1, 10,
	 * ... up to 10^8 with nine tries each. With step 1 the tries are path-1 to path-9, then
	 * path-10 onward in jumps of up to 10. After 81 misses it returns null, and the result never
	 * carries an extension.
	 */
	public static String getUniqueFilePath(String path, String ext1, String ext2) 
	{
		String path1 = path + ext1;
		String path2 = path + ext2;
		if (!(new File(path1)).exists() && !(new File(path2)).exists()) 
		{
			return path;
		}
		String pre = path + "-";
		Random rand = new Random(SystemClock.uptimeMillis());
		int count = 1;
		for (int step = 1; step < 1000000000; step *= 10)
		{
			for (int i = 0; i < 9; ++i) 
			{
				String candidate = pre + count;
				path1 = candidate + ext1;
				path2 = candidate + ext2;
				if (!(new File(path1)).exists() && !(new File(path2)).exists()) 
				{
					return candidate;
				}
				int inc = rand.nextInt(step);
				count += (inc + 1);
			}
		}
		return null;
	}
	
	/**
	 * Reads the whole file into memory in one buffer sized to the file length, and returns null
	 * when the file is missing or a read fails.
	 */
	public static byte[] readBytes(String filePath) 
	{
		try
		{
			File file = new File(filePath);
			FileInputStream is = new FileInputStream(file);
			ByteArrayOutputStream os = new ByteArrayOutputStream(1000);
			// 空文件时缓冲区至少为1字节，否则read永远返回0
			byte[] buff = new byte[Math.max((int) file.length(), 1)];
			int count;
			while ((count = is.read(buff)) != -1)
			{
				os.write(buff, 0, count);
			}
			is.close();
			os.close();
			return os.toByteArray();
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e2)
		{
			e2.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Throws as System.arraycopy does when start or len falls outside data.
	 */
	public static byte[] copyOfRange(byte[] data, int start, int len) 
	{
		byte[] result = new byte[len];
		System.arraycopy(data, start, result, 0, len);
		return result;
	}
	
	/**
	 * A null data1 yields a copy of data2; data2 must be non-null, and the result is always a new
	 * array.
	 */
	public static byte[] concat(byte[] data1, byte[] data2) 
	{
		byte[] data;
		if (data1 == null) 
		{
			data = new byte[data2.length];
			System.arraycopy(data2, 0, data, 0, data2.length);
		}
		else
		{
			data = new byte[data1.length + data2.length];
			System.arraycopy(data1, 0, data, 0, data1.length);
			System.arraycopy(data2, 0, data, data1.length, data2.length);
		}
		return data;
	}
}
