package com.obsalin.watch2.Iflytek.Framework.constants;

import android.os.Environment;

/** Where the app keeps files on external storage: one folder for the app, with temp, image
 *  cache and log folders inside. */
public class StoragePaths {
    public static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String appDataDir = externalRoot + "/WatchCompanion";
    public static final String tempDir = appDataDir + "/temp";
    public static final String tempDirWithSlash = tempDir + "/";
    public static final String imageCacheDir = appDataDir + "/images";
    public static final String LOG_DIR = appDataDir + "/log";
}
