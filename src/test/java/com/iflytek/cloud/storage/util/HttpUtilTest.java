package com.iflytek.cloud.storage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.cloud.storage.file.FormFile;
import com.iflytek.file.FileUtil;
import com.iflytek.http.request.HttpRequestListener2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The multipart body and the URL of a cloud-storage upload. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    @Test
    public void buildsTheMultipartBodyOfAFileAndTheUploadUrl() throws Exception {
        File file = File.createTempFile("voice", ".amr");
        FileUtil.writeBytes("AMR-DATA".getBytes(StandardCharsets.UTF_8), file.getPath());
        FormFile formFile = new FormFile();
        formFile.setName("file");
        formFile.setFileName("voice.amr");
        formFile.setFilePath(file.getPath());

        String body = new String(HttpUtil.buildMultiPartBody(formFile), StandardCharsets.UTF_8);
        assertTrue(body, body.startsWith("-----" + HttpRequestListener2.BOUNDARY + "\r\n"
                + "Content-Disposition: form-data;name=\"file\"; filename=\"voice.amr\"\r\n"));
        assertTrue(body, body.endsWith("\r\n\r\nAMR-DATA\r\n-----" + HttpRequestListener2.BOUNDARY + "--\r\n"));

        Map<String, String> params = new HashMap<>();
        params.put("fid", "f7");
        params.put("name", "a b");
        params.put("empty", "");
        assertEquals("http://127.0.0.1/up/f7?name=a+b", HttpUtil.buildUrl(params, "http://127.0.0.1/up"));
        // a file id stays one path segment
        params.put("fid", "voice 7.amr");
        assertEquals("http://127.0.0.1/up/voice%207.amr?name=a+b", HttpUtil.buildUrl(params, "http://127.0.0.1/up"));
    }
}
