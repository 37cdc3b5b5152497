/*
 * Writes camera bitmaps as JPEG files into a folder under the external storage root, and offers
 * small helpers to delete, copy and rename files by path. saveBitmap sets the shared folder name,
 * then getSaveDirPath builds the directory path, creates the folder if it is missing and caches
 * the path in static state shared by all callers.
 */
package com.cjt2325.cameralibrary.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static final File externalRoot = Environment.getExternalStorageDirectory();
    /**
     * Empty until the first getSaveDirPath call and reused after that, so a folder name passed to
     * a later saveBitmap call does not change the directory.
     */
    private static String saveDirPath = "";
    private static String folderName = "JCamera";

    private static String getSaveDirPath() {
        if (saveDirPath.equals("")) {
            saveDirPath = externalRoot.getAbsolutePath()
                    + File.separator
                    + folderName;
            File file = new File(saveDirPath);
            if (!file.exists()) {
                file.mkdir();
            }
        }
        return saveDirPath;
    }

    public static String saveBitmap(String folderName, Bitmap bitmap) {
        FileUtil.folderName = folderName;
        String saveDirPath = getSaveDirPath();
        // The millisecond timestamp forms the name: 1500000000000 gives picture_1500000000000.jpg,
        // and two saves in the same millisecond target the same path.
        long dataTake = System.currentTimeMillis();
        String jpegName = saveDirPath
                + File.separator
                + "picture_"
                + dataTake
                + ".jpg";

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(jpegName);
            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();

        } catch (IOException e) {
            e.printStackTrace();
            // An IOException yields the empty string instead of a path.
            return "";
        }
        return jpegName;
    }


    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            // Returns false both when the path does not exist and when deletion fails.
            return file.delete();
        }
        return false;
    }

    public static boolean copyFile(String oldPath, String newPath) {
        try {
            InputStream inStream = new FileInputStream(oldPath);
            OutputStream fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop, so a 2500-byte file is
            // written in chunks of 1024, 1024 and 452 bytes.
            while ((length = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, length);
            }
            inStream.close();
            fs.close();
        } catch (Exception e) {
            // Any exception, including a missing source, is reported only as false.
            return false;
        }
        return true;
    }

    public static void renameFile(String oldName, String newName) {
        File oldfile = new File(oldName);
        File newFile = new File(newName);
        oldfile.renameTo(newFile);
    }
}
