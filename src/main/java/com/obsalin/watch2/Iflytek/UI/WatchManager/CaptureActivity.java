/*
 * Scans a QR code with the camera and uses its text as a bind code for a watch. The camera can be
 * opened only once the preview surface exists, so onResume opens it at once if the surface is
 * already there and otherwise waits for surfaceCreated. onPause stops the decode handler and
 * closes the camera, and the hasSurface flag tracks the surface across these calls. handleDecode
 * takes the decoded text, rejects URL-like text and otherwise sends a bind request whose result
 * code decides which screen comes next.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.ViewfinderView;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.WatchManager.Decode.CaptureActivityHandler;
import com.obsalin.watch2.Iflytek.UI.WatchManager.camera.CameraManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;

import java.io.IOException;
import java.util.Vector;

//处理扫描二维码界面
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. It tells onResume whether it can open
     * the camera directly.
     */
    private boolean hasSurface;
    /**
     * In this class both decode options are only ever set to null, so the handler is built with
     * nulls for them.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    /**
     * Created in initCamera after the camera opens and set to null in onPause, so it exists only
     * while the camera is open. getHandler can return null outside that window.
     */
    private CaptureActivityHandler captureHandler;
    private ViewfinderView viewfinderView;
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_barcode_activity);

        setToolbarTitle(R.string.bind_watch_guide);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hasSurface = false;

    }


    @Override
    protected void onResume() {
        super.onResume();
        //surface已创建时直接打开相机，否则等待surfaceCreated回调
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.sv_barcode);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            // Registering the callback makes surfaceCreated open the camera once the surface is
            // ready.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (captureHandler != null) {
            // The handler is stopped and dropped before the camera closes, so the next initCamera
            // builds a fresh one.
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.getInstance(this).closeDriver();
    }

    /**
     * Skips scanning and opens WatchBindCodeActivity with bind_type 0.
     */
    public void onClickTvSkip(View view) {
        Intent nextIntent = new Intent(CaptureActivity.this, WatchBindCodeActivity.class);
        nextIntent.putExtra("bind_type", 0);
        startActivity(nextIntent);
    }

    /**
     * If opening the camera throws an IOException or RuntimeException, the method returns without
     * creating a handler. No scanning then takes place and no message is shown.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance(this).openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag guard keeps a repeated surfaceCreated from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is reset here; the camera itself is closed in onPause.
        hasSurface = false;

    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return captureHandler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    public void handleDecode(Result rawResult, Bitmap barcode) {
        String text = rawResult.getText();

        //扫描结果是网址时提示错误，否则作为绑定码进行绑定
        if (text.matches("[a-zA-z]+://[^\\s]*"))
        {
            new CommonDialog.AlertDialogBuilder(CaptureActivity.this)
                    .setTitle(R.string.hint).setMessage(R.string.error_barcode_http)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CaptureActivity.this.finish();
                        }
                    }).show();
        }
        else
        {
            bindWatchByCode(text);
        }
    }

    private void bindWatchByCode(final String code) {
        // The screen stays open after starting WatchBindActivity, but every failure path closes it
        // once the dialog button is tapped.
        RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(CaptureActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // For result 31800 the response supplies product_type and watchphone, and the
                    // next screen gets bind type 0 with the watch phone. L1 product types get the
                    // fail dialog instead.
                    if (task.resultCode == 31800) {
                        String productType = (String)task.responseData.get("product_type");
                        if (ProductManager.isL1ProductType(productType))
                        {
                            ToastUtils.showFailDialog(CaptureActivity.this, R.string.bind_fail, task.resultCode,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }
                        else
                        {
                            String watchPhone = (String)task.responseData.get("watchphone");
                            Intent intent = new Intent(CaptureActivity.this, WatchBindActivity.class);
                            intent.putExtra("INTENT_KEY_BIND_CODE", code);
                            intent.putExtra("INTENT_KEY_WATCH_PHONE", watchPhone);
                            intent.putExtra("INTENT_KEY_BIND_TYPE", 0);
                            startActivity(intent);
                        }
                    }
                    else if (task.resultCode == 31802) {
                        // For 31802 the next screen gets bind type 1 with the admin phone instead
                        // of the watch phone, after the same L1 check.
                        String productType = (String)task.responseData.get("product_type");
                        if (ProductManager.isL1ProductType(productType))
                        {
                            ToastUtils.showFailDialog(CaptureActivity.this, R.string.bind_fail, task.resultCode,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }
                        else
                        {
                            String adminPhone = (String)task.responseData.get("adminphone");
                            Intent intent = new Intent(CaptureActivity.this, WatchBindActivity.class);
                            intent.putExtra("INTENT_KEY_BIND_CODE", code);
                            intent.putExtra("INTENT_KEY_BIND_TYPE", 1);
                            intent.putExtra("INTENT_KEY_ADMIN_PHONE", adminPhone);
                            startActivity(intent);
                        }
                    }
                    else {
                        // Every other code shows the fail dialog carrying that code and closes the
                        // screen when its button is tapped.
                        ToastUtils.showFailDialog(CaptureActivity.this, R.string.bind_fail, task.resultCode,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    }
                }
            }
        });
        // The scanned text is sent unchanged as the bind code, and the same string is passed on to
        // WatchBindActivity.
        AppManager.getInstance().getWatchManagerModel().requestBindWatch(task, code);
    }

}
