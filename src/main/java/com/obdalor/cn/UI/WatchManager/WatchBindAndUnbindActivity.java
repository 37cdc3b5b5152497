/*
 * A watch menu that binds another watch or unbinds the current one. Binding goes through
 * startCaptureIfPermitted, which opens CaptureActivity once the camera permission is held. On API
 * 23 and up it may first ask for the permission, and onRequestPermissionsResult finishes that
 * path. Unbinding depends on the current watch's admin flag: an admin loads the bind list and
 * moves to WatchUnbindTypeActivity, while anyone else confirms and unbinds directly. A successful
 * direct unbind sets unbindFinished, which turns Back into a return to MainActivity.
 */
package com.obdalor.cn.UI.WatchManager;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.PermissionHelper;

import java.util.ArrayList;

public class WatchBindAndUnbindActivity extends BaseActivity {

    /**
     * Set only after unbindWatch succeeds; from then on Back returns to MainActivity instead of
     * the previous screen.
     */
    private boolean unbindFinished = false;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_add);
        setTitleResId(R.string.watchTitle);
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP plus SINGLE_TOP brings back the MainActivity already in the task and closes
        // everything above it, this screen included.
        if (unbindFinished) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        else{
            super.onBackPressed();
        }
    }

    public void onClickLlBindNewWatch(View view) {

        startCaptureIfPermitted();
    }

    public void onClickLlUnBind(View view) {
        // Assumes a current watch is set. Admins go through the bind list so other bound users can
        // be handled; everyone else gets a confirm dialog.
        final WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        if(watchInfo.isAdmin()) {
            loadBindList(watchInfo.getId());
        } else  {
            new CustomDialog.Builder(WatchBindAndUnbindActivity.this)
                    .setTitle(R.string.systemHint)
                    .setMessage(R.string.cancelUserBindWatch)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            unbindWatch(watchInfo);
                        }
                    })
                    .show();
        }
    }

    private void unbindWatch(WatchInfo watchInfo) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        // Both ids are read before the request starts, so the model call uses the watch and user
        // current at tap time.
        final String id = watchInfo.getId();
        final String user_id = AppManager.getInstance().getUserModel().getUserInfo().getId();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchBindAndUnbindActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {

                        // Must be set before this programmatic onBackPressed call, so the call
                        // takes the MainActivity branch.
                        unbindFinished = true;
                        onBackPressed();
                    } else {
                        ErrorDialogs.showErrorCode(WatchBindAndUnbindActivity.this, R.string.requestUnbindWatch, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().unbindWatch(request, id, 1, user_id);

    }

    private void loadBindList(final String watchId) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchBindAndUnbindActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        ArrayList<WatchBindInfo> list = (ArrayList<WatchBindInfo>) request.extras.get("watchbindlist");
                        // Leave the current user out of the list
                        if(list != null) {
                            for (WatchBindInfo info : list) {
                                if (info.getId().equals(AppManager.getInstance().getUserModel().getUserInfo().getId())) {
                                    // The break right after the removal is required: continuing
                                    // the for-each over a list it just changed would throw
                                    // ConcurrentModificationException. Only the first matching
                                    // entry is removed.
                                    list.remove(info);
                                    break;
                                }
                            }
                        }

                        Intent intent = new Intent(WatchBindAndUnbindActivity.this, WatchUnbindTypeActivity.class);
                        intent.putExtra("INTENT_KEY_WATCH_ID", watchId);
                        // If the request gave no list, a null extra is passed on.
                        intent.putParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST", list);
                        startActivity(intent);

                    } else {
                        ErrorDialogs.showErrorCode(WatchBindAndUnbindActivity.this, R.string.requestWatchBindList, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().fetchWatchBindList(request, watchId, 0);

    }


    private void startCaptureIfPermitted() {
        // Runtime permission checks exist only from API 23; older versions grant the camera at
        // install, so capture starts directly. A result of 0 equals
        // PackageManager.PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == 0) {
                Intent intent = new Intent(WatchBindAndUnbindActivity.this, CaptureActivity.class);
                startActivity(intent);

            } else {
                // When the system asks for a rationale, the explanation dialog comes first and its
                // button sends the request; otherwise the request goes out at once. Either way the
                // answer arrives in onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    new CustomDialog.Builder(this)
                            .setTitle(R.string.systemHint)
                            .setMessage(R.string.camera_rationale)
                            .setPositiveButton(R.string.knew, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    syncUserInfo();
                                    dialog.dismiss();
                                }
                            })
                            .show();


                } else {
                    syncUserInfo();
                }
            }
        } else {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivity(intent);
        }
    }

    public void syncUserInfo() {
        // Code 206 is the value onRequestPermissionsResult checks for, so the two must stay equal.
        ActivityCompat.requestPermissions(WatchBindAndUnbindActivity.this, new String[]{Manifest.permission.CAMERA}, 206);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 206) {
            // An empty grantResults, as when the request is interrupted, counts as a denial. A
            // denial shows PermissionHelper's dialog, whose two listeners only write a debug log.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                Intent intent = new Intent(this, CaptureActivity.class);
                startActivity(intent);
            } else {

                PermissionHelper.showPermissionDialog(WatchBindAndUnbindActivity.this, getString(R.string.camera_permission_reject), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.d("test", "!permissionAllGranted  return");
                    }
                });


            }

        }
    }
}
