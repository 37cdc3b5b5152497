/*
 * Reads external storage state, path and free space through Environment and StatFs; the three
 * methods are independent.
 */
package com.iflytek.storage;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

/**
 * 存储工具类
 */
public final class StorageUtil
{
	public static boolean isExternalStorageMounted() 
	{
		String state = Environment.getExternalStorageState();
		if (state == null)
		{
			return false;
		}
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage
		// returns false.
		return state.equals("mounted");
	}
	
    public static long getAvailableSpace(final String steampath) 
    {
		long size = 0;
		if (TextUtils.isEmpty(steampath))
		{
			return 0;
		}
		StatFs stat = new StatFs(steampath);
		// Keeps 4 blocks in reserve, and the long literal makes the arithmetic 64-bit. For
		// example, 100 free blocks of 4096 bytes give 96 * 4096 = 393216, and fewer than 4 free
		// blocks give a negative result.
		size = ((stat.getAvailableBlocks() - 4l) * stat.getBlockSize());
		return size;
	}
    
    public static String getExternalStoragePath() 
    {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
