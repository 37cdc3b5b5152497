package com.iflytek.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/** A new file never takes the name of one that exists under either extension. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void aTakenNameGetsANumber() throws Exception {
        String base = Files.createTempDirectory("rec").toFile().getPath() + "/chat";
        assertEquals(base, FileUtil.getUniqueFilePath(base, ".amr", ".spx"));

        FileUtil.writeBytes(new byte[] {1}, base + ".spx");
        assertEquals(base + "-1", FileUtil.getUniqueFilePath(base, ".amr", ".spx"));
    }
}
