/*
 * Renders a string as a black-and-white QR code Bitmap of the requested size with ZXing, returning
 * null when the content is null or empty.
 */
package com.obdalor.cn.UI.WatchManager;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public class QrCodeGenerator {

    /**
     * Encodes the content as UTF-8 with a one-module margin into a width-by-height BitMatrix. Each
     * set cell becomes opaque black and each clear cell opaque white. A WriterException from
     * encode reaches the caller.
     */
    public static Bitmap createQrCode(String content, int width, int height) throws WriterException {
        Bitmap bitmap = null;
        if (content != null && !content.equals("")) {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 1);
            MultiFormatWriter writer = new MultiFormatWriter();

            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            // The pixel index is row-major, y * width + x. For example, with width 200 the cell
            // (3, 2) lands at index 403, which matches the stride of width passed to setPixels.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return bitmap;
    }
}
