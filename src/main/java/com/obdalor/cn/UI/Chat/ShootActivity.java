/*
 * Starts the system video capture once and waits for its answer. It then maps that answer onto the
 * shared ChatResultCodes and finishes. The activity shows nothing itself: every path ends in
 * setResult and then finish.
 */
package com.obdalor.cn.UI.Chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.obsalin.watch2.Iflytek.common.util.FileUriUtil;

/**
 * Records a short video with the camera app and hands its file path back to ChatActivity as
 * RESULT_CAPTURE_VIDEO with extra "path"; a failed or missing recording answers
 * RESULT_CAPTURE_ERROR, a cancelled one RESULT_CANCELED.
 */
public class ShootActivity extends Activity {
    private static final int REQUEST_VIDEO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, for example on rotation, a saved state exists, so the capture is not
        // started a second time.
        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // EXTRA_DURATION_LIMIT is in seconds, so recordings stop after ten seconds.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
            // Starting the capture fails when no camera app can handle the intent. The catch then
            // reports an error and closes, instead of leaving an empty activity open.
            try {
                startActivityForResult(intent, REQUEST_VIDEO);
            } catch (Exception e) {
                setResult(ChatResultCodes.RESULT_CAPTURE_ERROR);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, because REQUEST_VIDEO is the only request this activity
        // makes.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
        } else {
            // A path is looked up only for RESULT_OK with a content Uri. Any other result code, a
            // missing Uri, or an empty lookup result ends up as RESULT_CAPTURE_ERROR.
            String path = (resultCode == RESULT_OK && data != null && data.getData() != null)
                    ? FileUriUtil.getPath(this, data.getData()) : null;
            if (TextUtils.isEmpty(path)) {
                setResult(ChatResultCodes.RESULT_CAPTURE_ERROR);
            } else {
                setResult(ChatResultCodes.RESULT_CAPTURE_VIDEO, new Intent().putExtra("path", path));
            }
        }
        finish();
    }
}
