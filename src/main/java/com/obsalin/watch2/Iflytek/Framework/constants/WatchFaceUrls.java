package com.obsalin.watch2.Iflytek.Framework.constants;

import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;

/**
 * Addresses of the preset head images on the image server, in the order the pick screens show
 * them (8 boys, then 8 girls): parentFaceUrls for parents, watchFaceUrls for watches. The image
 * server is the app's server setting (OurHttpClient.resolveUrl).
 */
public class WatchFaceUrls {
    private static final String BASE = "http://files.example/headimage/";

    public static final String[] parentFaceUrls = presets("parent");
    public static final String[] watchFaceUrls = presets("watch");

    private static String[] presets(String kind) {
        String[] urls = new String[16];
        for (int i = 0; i < 8; i++) {
            urls[i] = OurHttpClient.resolveUrl(BASE + kind + "/boy" + (i + 1) + ".png");
            urls[i + 8] = OurHttpClient.resolveUrl(BASE + kind + "/girl" + (i + 1) + ".png");
        }
        return urls;
    }
}
