/*
 * Shows download state in Android dialogs and reports the user's button choices to a
 * DownloadDisplayListener. It holds at most one progress dialog and one message dialog, and a
 * visible old one is dismissed before its replacement is shown. setProgress creates the progress
 * dialog on demand, so it works without a prior showDownload. Dialogs go through the DialogHandler
 * when one was given; otherwise show() is called directly.
 */
package com.iflytek.download;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.iflytek.base.R;
import com.iflytek.download.display.DialogHandler;
import com.iflytek.download.display.DownloadDisplay;
import com.iflytek.download.display.DownloadDisplayListener;
import com.iflytek.util.dialog.DialogUtils;

public class DownloadDisplayDialog implements DownloadDisplay {
	private Context context;
	private DownloadDisplayListener listener;
	private Dialog dialog;
	private ProgressDialog progressDialog;
	private DialogHandler handler;

	/**
	 * Shared by both progress-dialog buttons. -1 is DialogInterface.BUTTON_POSITIVE, the hide
	 * button, and -2 is BUTTON_NEGATIVE, the cancel button; other values are ignored.
	 */
	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case -1:// 隐藏下载
					if (listener != null) {
						listener.onHide();
					}
					break;
				case -2:// 取消下载
					if (listener != null) {
						listener.onCancel();
					}
					break;
			}
		}
	};

	public DownloadDisplayDialog(Context context, DownloadDisplayListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	public DownloadDisplayDialog(Context context, DialogHandler handler, DownloadDisplayListener listener) {
		this.context = context;
		this.handler = handler;
		this.listener = listener;
	}

	@Override
	public void showErrorTipInfo(DownloadObserverInfo info) {
		if (info == null) {
			return;
		}

		int errorCode = info.getErrorCode();
		boolean range = info.isRange();
		String title = info.getTitle();
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		// A ranged download with a URL gets a createButtonDialog dialog with the
		// button_text_iknown string. Any other error gets a single button with the cancel text.
		if (range && info.getUrl() != null) {
			this.dialog = DialogUtils.createButtonDialog(this.context, title,
							DownloadUtils.getDownloadErrorDescription(this.context, errorCode), null,
							this.context.getString(R.string.button_text_iknown), (DialogInterface.OnCancelListener) null);
		} else {
			this.dialog = DialogUtils.createSingleButtonDialog(this.context, title,
							DownloadUtils.getDownloadErrorDescription(this.context, errorCode),this.context.getString(R.string.button_text_cancel));
		}
		showDialog(this.dialog);
	}

	@Override
	public void showDownload(int dlgId, String title, boolean loadToBackground) {
		showProgressDialog(title, loadToBackground);
	}

	@Override
	public void setProgress(int dlgId, String title, boolean loadToBackground, long downloadLength, long allLength) {
		// A null field means no progress dialog was shown yet, or dismiss() cleared it, so one is
		// created before the update.
		if (this.progressDialog == null) {
			showDownload(dlgId, title, loadToBackground);
		}
		updateProgress(allLength, downloadLength);
	}

	@Override
	public void dismiss() {
		// The fields are cleared only when the dialog is visible; a dialog that is not showing
		// stays referenced.
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
			this.dialog = null;
		}
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	private void showProgressDialog(String title, boolean loadToBackground) {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setIcon(0);
		this.progressDialog.setTitle(title);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		if (loadToBackground) {
			this.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getText(R.string.button_text_hide_download),
							this.clickListener);
		}
		this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getText(R.string.button_text_cancel_download),
						this.clickListener);
		// Backing out of the dialog counts as hiding, not cancelling: the listener gets onHide,
		// the same as with the hide button.
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if (DownloadDisplayDialog.this.listener != null) {
					DownloadDisplayDialog.this.listener.onHide();
				}
			}
		});
		// Starts indeterminate because no total size is known yet; updateProgress switches it to a
		// bar.
		this.progressDialog.setIndeterminate(true);
		showDialog(this.progressDialog);
	}

	/**
	 * Until a positive total arrives, updates are dropped and the dialog stays indeterminate. The
	 * first positive total sets max once. For example, allLength 2000 with downloadLength 500
	 * gives max 2000 and progress 500; later calls only move the progress.
	 */
	private void updateProgress(long allLength, long downloadLength) {
		int max = (int) allLength;
		int dl = (int) downloadLength;
		if ((this.progressDialog != null) && (allLength > 0)) {
			if (this.progressDialog.isIndeterminate()) {
				this.progressDialog.setIndeterminate(false);
				this.progressDialog.setMax(max);
			}
			this.progressDialog.setProgress(dl);
		}
	}

	@Override
	public void showInstall(String apkName) {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setIcon(0);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setTitle(apkName);
		this.progressDialog.setMessage(this.context.getString(R.string.install_start));
		// Not cancelable, so the spinner stays until code replaces or dismisses it.
		this.progressDialog.setCancelable(false);
		showDialog(this.progressDialog);
	}

	@Override
	public void showDialog(Dialog dialog) {
		if (dialog == null) {
			return;
		} else {
			if (handler != null) {
				handler.showDialog(dialog);
			} else {
				dialog.show();
			}
		}
	}
}
