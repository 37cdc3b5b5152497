/*
 * Reads and writes small text files and creates empty files; writing makes the file readable by
 * all users, and creating replaces any existing file.
 */
package com.iflytek.pushclient.util;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManager {
    /**
     * Uses a single read into a 100 KiB buffer and decodes it with the platform charset; a missing
     * or unreadable file, or any Throwable, gives null.
     */
    public static String readFile(File file) {
        try {
            if (file.exists() && file.canRead()) {
                FileInputStream input = new FileInputStream(
                        file);
                byte[] buffer = new byte[100 * 1024];
                int readBytes = input.read(buffer);
                input.close();
                return new String(buffer, 0, readBytes);
            }
        } catch (Throwable th) {
            PushLog.logWarn("ViaFly_FileManager", "readFile failed. " + th);
        }

        return null;
    }

    public static void writeFile(File file, String content) {
        try {
            FileOutputStream output = new FileOutputStream(file);
            // content is encoded with the platform default charset and overwrites the file.
            output.write(content.getBytes());
            output.close();

            // On SDK 9 and later, setReadable(true, false) is called by reflection and grants read
            // access to everyone, not only the owner; older versions run chmod 444 instead.
            // Failures are only logged.
            if (isSdkAtLeast(9)) {
                java.lang.reflect.Method setReadable = file.getClass()
                        .getMethod("setReadable",
                                new Class[] { boolean.class, boolean.class });
                setReadable.invoke(file,
                        new Object[] { true, false });
            } else {
                Runtime.getRuntime().exec("chmod 444 " + file.getAbsolutePath());
            }
        } catch (Throwable th) {
            PushLog.logError("ViaFly_FileManager", "writeFile failed :" + th);
        }
    }

    private static boolean isSdkAtLeast(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }

    /**
     * Creates missing parent directories first; the mkdirs result is not checked, so a failure
     * shows up only as createFile returning false.
     */
    public static boolean createFileInDir(String dir, String name) {
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String path = dir + File.separator + name;
        boolean ret = createFile(path);
        return ret;
    }

    public static boolean createFile(String filePath) {
        File file = new File(filePath);
        boolean ret = false;
        // 如果已存在就先删除再重新创建
        if (!file.exists()) {
            try {
                ret = file.createNewFile();
            } catch (IOException e) {
            }
        } else {
            // An existing file is deleted and the method recurses to create it anew; the result is
            // false when deletion fails or createNewFile throws.
            if (file.delete()) {
                ret = createFile(filePath);
            }
        }
        return ret;
    }
}
