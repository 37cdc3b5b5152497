/*
 * Scans a QR code through the camera preview and uses the decoded text to bind a watch. The camera
 * opens only once the preview surface exists. onResume opens it directly when hasSurface is
 * already true, and otherwise registers for surfaceCreated. onPause stops the decode handler and
 * closes the camera. Decoded text that is not a URL goes to checkWatch, and the returned status
 * decides between opening WatchBindActivity with bind type 0 or 1, or showing an error whose
 * button closes this screen.
 */
package com.obdalor.cn.UI.WatchManager;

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
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.ViewfinderView;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.WatchManager.Decode.CaptureActivityHandler;
import com.obdalor.cn.UI.WatchManager.preview.CameraManager;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.io.IOException;
import java.util.Vector;

public class CaptureActivity	extends BaseActivity
	implements SurfaceHolder.Callback {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_capture);
		setTitleResId(R.string.scan_qr_code);

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

		// Stays false until surfaceCreated runs, so the camera is never opened on a surface that
		// does not exist yet.
		hasSurface = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);

		SurfaceHolder surfaceHolder = surfaceView.getHolder();

		// After a pause the surface can still be alive, so no new surfaceCreated will arrive and
		// the camera must be reopened here.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);

			// Push-buffer type is what camera preview needs on older Android releases; newer
			// releases ignore it.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// These are only ever set to null in this class, so the handler is always built without
		// formats or a character set from here.
		decodeFormats = null;
		characterSet = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (captureHandler != null) {
			// Quitting and clearing the handler lets initCamera build a fresh one on the next
			// resume.
			captureHandler.quit();
			captureHandler = null;
		}
		CameraManager.get(this).closeDriver();
	}

	public void onClickTvSkip(View view) {
		Intent intent = new Intent(this, WatchBindCodeActivity.class);
		// Leaves scanning and opens WatchBindCodeActivity with bind_type 0.
		intent.putExtra("bind_type", 0);
		startActivity(intent);
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// If opening fails with an IOException or RuntimeException, the method returns before
			// creating a handler, so no decoding runs and nothing is shown to the user.
			CameraManager.get(this).openDriver(surfaceHolder);

		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// Creates the handler only once per resume, even if initCamera is called again.
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(this,
				decodeFormats,
				characterSet);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Repeated surfaceCreated calls are ignored once the camera has been started for this
		// surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Resetting the flag makes the next onResume wait for a new surface instead of opening the
		// camera on a destroyed one.
		hasSurface = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
		int height) {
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

	/**
	 * Handles a decoded code: URLs are rejected with a hint dialog,
	 * any other text is used as a bind code.
	 *
	 * @param rawResult The contents of the barcode.
	 * @param barcode   The bitmap of the decoded camera frame (not used).
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		String result = rawResult.getText();
		if (result.matches("[a-zA-z]+://[^\\s]*")) {
			new CustomDialog.Builder(this)
				.setTitle(R.string.attention)
				.setMessage(R.string.please_scan_right_qr_code)
				.setNegativeButton(R.string.known, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						finish(); // 关闭扫描界面
					}
				})
				.show();
		}else {
			bindWatch(result);
		}
	}

	private void bindWatch(final String result) {
		LongTimeoutRequest request = new LongTimeoutRequest();
		request.listeners.add(new RequestCallback() {
			@Override
			public void onComplete() {
				// One listener handles both phases. While the request is Getting, it shows the
				// loading dialog. Once the request is finished, it dismisses the dialog and
				// branches on statusCode.
				if (request.state == OurRequest.ResRequestState.Getting) {
					loadingDialog =
						LoadingDialogHelper.show(CaptureActivity.this, loadingDialog);
				} else if (request.isFinished()) {
					LoadingDialogHelper.dismiss(loadingDialog);
					// For 31800, a product_type that ProductUtils knows leads to the bind-failed
					// error. Any other type opens WatchBindActivity with the code, the returned
					// watchphone and bind type 0.
					if(request.statusCode == 31800){
						String productType = (String) request.extras.get("product_type");
						if (ProductUtils.isKnownModelCode(productType)){
							ErrorDialogs.showErrorWithAction(
								CaptureActivity.this, R.string.bind_watch_failed,
								request.statusCode,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
						}else {
							String watchPhone = (String) request.extras.get("watchphone");

							Intent intent = new Intent(CaptureActivity.this, WatchBindActivity.class);
							intent.putExtra("INTENT_KEY_BIND_CODE", result);
							intent.putExtra("INTENT_KEY_WATCH_PHONE",watchPhone);
							intent.putExtra("INTENT_KEY_BIND_TYPE",0);
							startActivity(intent);
						}
					} else if(request.statusCode == 31802) {
						String productType = (String) request.extras.get("product_type");
						if (ProductUtils.isKnownModelCode(productType)){
							ErrorDialogs.showErrorWithAction(
								CaptureActivity.this, R.string.bind_watch_failed,
								request.statusCode,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
						}else {
							String adminPhone = (String) request.extras.get("adminphone");
							Intent intent = new Intent(CaptureActivity.this, WatchBindActivity.class);
							intent.putExtra("INTENT_KEY_BIND_CODE", result);
							intent.putExtra("INTENT_KEY_BIND_TYPE", 1);
							intent.putExtra("INTENT_KEY_ADMIN_PHONE", adminPhone);
							startActivity(intent);
						}
					} else {
						// Any other status shows the bind-failed error with that code, and
						// confirming it closes the scanner.
						ErrorDialogs.showErrorWithAction(
							CaptureActivity.this, R.string.bind_watch_failed,
							request.statusCode,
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
		// The listener is attached before the request is passed to checkWatch, so it sees every
		// state change.
		AppManager.getInstance().getWatchManagerModel().checkWatch(request, result);
	}

	private CaptureActivityHandler captureHandler;
	private ViewfinderView viewfinderView;
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	/**
	 * Passed back into LoadingDialogHelper.show and dismiss so that both act on the same dialog.
	 */
	private LoadingDialog loadingDialog;
}
