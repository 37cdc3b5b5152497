package com.obdalor.cn.UI.WatchManager.Decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes camera preview frames (YUV, luminance first) off the main thread with ZXing and
 * reports each result, or its failure, to the CaptureActivityHandler.
 */
final class DecodeThread extends Thread {

    private final CaptureActivityHandler captureHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(CaptureActivityHandler captureHandler, Vector<BarcodeFormat> decodeFormats,
                 String characterSet) {
        this.captureHandler = captureHandler;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
    }

    Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == CaptureActivityHandler.DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == CaptureActivityHandler.QUIT) {
                    Looper.myLooper().quit();
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        if (data != null && data.length >= width * height) {
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // no code in this frame
            } finally {
                reader.reset();
            }
        }
        if (result != null) {
            Message.obtain(captureHandler, CaptureActivityHandler.DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            Message.obtain(captureHandler, CaptureActivityHandler.DECODE_FAILED).sendToTarget();
        }
    }
}
