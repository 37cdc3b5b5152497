/*
 * Shows the current watch's bind code and first IMEI as text, and encodes the watch id as a square
 * QR image sized by the size_160 dimension. The bitmap is built once in onCreate and recycled in
 * onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class WatchQrCodeActivity extends BaseActivity {

    private ImageView qrCodeView;
    private TextView bindCodeView;
    private TextView imeiView;
    /**
     * Kept in a field so onDestroy can recycle it; the ImageView only displays it.
     */
    private Bitmap qrBitmap;//二维码图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_qrcode_activity);
        setToolbarTitle(R.string.bind_code);

        qrCodeView = (ImageView) findViewById(R.id.iv_qr_code);
        bindCodeView = (TextView) findViewById(R.id.tv_watch_bind_code);
        imeiView = (TextView) findViewById(R.id.tv_device_imei);

        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the bitmap's pixel memory when the screen goes away; setting the field to null
        // prevents a second recycle.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    private void refreshUserInfo() {
        WatchInfo watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatchInfo();
        // With an empty id, no text or QR image is set, and the views keep their layout defaults.
        if (!TextUtils.isEmpty(watchInfo.getId())) {
            bindCodeView.setText(getString(R.string.bind_code) + ":" + watchInfo.getId());
            // Only the first entry of the IMEI array is shown.
            imeiView.setText((getString(R.string.imei_code)) + ":" + watchInfo.getImei()[0]);

            try {
                // The dimension is truncated to whole pixels and used for both width and height.
                int encodeWH = (int) getResources().getDimension(R.dimen.size_160);
                qrBitmap = QrCodeEncoder.createQrCodeBitmap(watchInfo.getId(), encodeWH, encodeWH);
                qrCodeView.setImageBitmap(qrBitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }
}
