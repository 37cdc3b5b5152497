/*
 * Shows the current watch's id and first IMEI as labelled text, plus a square QR code that encodes
 * the id at the qrcode_size dimension. The bitmap is kept in a field so onDestroy can recycle it.
 */
package com.obdalor.cn.UI.WatchManager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

public class WatchQrCodeActivity extends BaseActivity {
    private ImageView qrImageView;
    private TextView idTextView;
    private TextView imeiTextView;

    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_qrcode);

        setTitleResId(R.string.watch_id);

        qrImageView = (ImageView)findViewById(R.id.qr_image);
        idTextView = (TextView)findViewById(R.id.watch_id);
        imeiTextView = (TextView)findViewById(R.id.device_no);

        syncUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap's pixel memory. Clearing the field keeps the recycled bitmap
        // from being reused.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    private void syncUserInfo() {
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        // With an empty id, nothing is filled in and no QR code is built.
        if (TextUtils.isEmpty(watchInfo.getId()))
            return;
        idTextView.setText(getString(R.string.watch_id) + ":" + watchInfo.getId());
        imeiTextView.setText(getString(R.string.device_no) + ":" + watchInfo.getImei()[0]);

        try {
            // getDimension returns pixels as a float, which is truncated and used for both width
            // and height.
            int width = (int)getResources().getDimension(R.dimen.qrcode_size);
            qrBitmap = QrCodeGenerator.createQrCode(watchInfo.getId(), width, width);
            qrImageView.setImageBitmap(qrBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }
}
