/*
 * Checks that CrashHandler is installed in the default uncaught-exception chain, and that it
 * writes device info and the stack trace into one crash_*.log file under StoragePaths.LOG_DIR.
 * Installation is proved by reflection: one field of the current default handler must hold the
 * CrashHandler instance. The test calls the private handleException by reflection, not
 * uncaughtException, and then reads the single log file back as UTF-8 to check for the model line,
 * the version name, the exception with its cause, and a frame from this class.
 */
package com.obsalin.watch2.Iflytek.Framework;

import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import com.obdalor.cn.AppTestSupport;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** Crash log: device info and stack trace of an uncaught exception go to a file under the log folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class CrashLogTest {

    @Test
    public void anUncaughtExceptionIsWrittenToTheLogFolder() throws Exception {
        // The app's start installs the handler for every thread; Bugly, started later, keeps it to pass crashes on.
        CrashHandler handler = CrashHandler.getInstance();
        boolean chained = false;
        // The default handler's own fields are scanned; finding one that holds the CrashHandler
        // shows that crashes are passed on to it.
        for (Field field : Thread.getDefaultUncaughtExceptionHandler().getClass().getDeclaredFields()) {
            field.setAccessible(true);
            chained |= field.get(Thread.getDefaultUncaughtExceptionHandler()) == handler;
        }
        assertTrue(chained);
        // External storage is reported as mounted before the handler runs, as on a device whose
        // storage is present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // uncaughtException runs handleException, then closes the screens and calls System.exit(0),
        // which would end the test's JVM: the test runs handleException, the part that writes the log.
        Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
        handle.setAccessible(true);
        // The exception has a cause so the check below can see the cause chain in the log.
        handle.invoke(handler, new IllegalStateException("boom", new IllegalArgumentException("root cause")));

        // Exactly one matching file is expected, so the log folder must hold no other crash_*.log
        // at this point.
        File[] logs = new File(StoragePaths.LOG_DIR).listFiles((dir, name) -> name.matches("crash_.*\\.log"));
        assertTrue(logs != null && logs.length == 1);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        // Device lines end in CRLF, and a versionName entry is present.
        assertTrue(log, log.contains("MODEL=" + Build.MODEL + "\r\n") && log.contains("versionName="));
        // The trace includes a frame of this class, because the exception was created here.
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom")
                && log.contains("at " + getClass().getName()) && log.contains("IllegalArgumentException: root cause"));
    }
}
