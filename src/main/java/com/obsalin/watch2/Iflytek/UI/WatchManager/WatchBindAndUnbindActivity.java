/*
 * Lets the user start binding a new watch through the camera-based CaptureActivity, or unbind the
 * current watch. Unbinding depends on the current watch's admin flag. An admin first fetches the
 * watch's bind list and passes it, minus their own entry, to WatchUnbindTypeActivity. A non-admin
 * confirms in a dialog and sends an unbind request for themselves. Both requests report progress
 * through RequestTask callbacks that show and dismiss the shared progressDialog, and a successful
 * self-unbind sets unbindDone, which makes back navigation return to MainActivity.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.PermissionDialogs;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;

public class WatchBindAndUnbindActivity extends BaseActivity {
    /**
     * Set only by a successful unbind in unbindWatch. onBackPressed reads it to choose between
     * jumping to MainActivity and normal back navigation.
     */
    private boolean unbindDone = false;
    /**
     * Shared by both request callbacks. LoadingDialogs.show receives the current instance and its
     * return value replaces it, so a later dismiss acts on whichever dialog was last shown.
     */
    private LoadingDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_bind_and_unbind);
        setToolbarTitle(R.string.bind_and_unbind);
    }

    @Override
    public void onBackPressed() {
        // After unbinding, go back to the main screen instead of the previous one
        if (unbindDone) {
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity in the task and
            // removes the activities above it, this one included, instead of stacking a new copy.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
        else
            super.onBackPressed();
    }

    public void onClickLlBindNewWatch(View view){
        startCapture();
    }
    public void onClickLlUnBind(View view){
        // The result is dereferenced without a null check, so this handler requires a current
        // watch to be set. Its admin flag decides between choosing which bound users to remove and
        // removing only oneself.
        final WatchInfo watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatch();
        if (watchInfo.isAdmin()){
            openUnbindType(watchInfo.getId());
        }
        else {
            new CommonDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.confirm_unbind_self)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            unbindWatch(watchInfo);
                        }
                    })
                    .show();
        }

    }

    /**
     * Sends an unbind request for the watch with the logged-in user's id and a fixed argument of
     * 1. The callback runs on every task state change: it shows the loading dialog while Getting
     * and, once finished, treats result code 10000 as success.
     */
    private void unbindWatch(WatchInfo watchInfo){
        final RequestTask task = new RequestTask();
        String watchId = watchInfo.getId();
        String userId = AppManager.getInstance().getUserManager().getUserInfo().getId();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    progressDialog = LoadingDialogs.show(WatchBindAndUnbindActivity.this, progressDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(progressDialog);
                    if (task.resultCode == 10000) {
                        // Set before calling onBackPressed so the override takes the MainActivity
                        // branch rather than popping back to a screen for a watch that is no
                        // longer bound.
                        unbindDone = true;
                        onBackPressed();
                    }
                    else {
                        // Any result other than 10000 leaves the screen as it is and shows a toast
                        // carrying the numeric result code.
                        ToastUtils.showError(WatchBindAndUnbindActivity.this, R.string.unbind_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManager().requestUnbindWatch(task, watchId, 1,userId);
    }
    /**
     * Requests the watch's bind list with a fixed second argument of 0. On result code 10000 it
     * reads the list from resultData under "watchbindlist", drops the current user, and starts
     * WatchUnbindTypeActivity with the watch id and the remaining list.
     */
    private void openUnbindType(final String watchId){
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    progressDialog = LoadingDialogs.show(WatchBindAndUnbindActivity.this, progressDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(progressDialog);
                    if (task.resultCode == 10000) {
                        final ArrayList<WatchBindInfo> bindList = (ArrayList<WatchBindInfo>) task.resultData.get("watchbindlist");
                        // The current user is not offered as an unbind target
                        if (bindList != null){
                            for (final WatchBindInfo bindInfo : bindList){
                                if (bindInfo.getId().equals(AppManager.getInstance().getUserManager().getUserInfo().getId())){
                                    // The break right after remove ends the for-each before its
                                    // iterator advances again, so only the first entry with a
                                    // matching id is dropped. For example, three entries including
                                    // the current user leave two.
                                    bindList.remove(bindInfo);
                                    break;
                                }
                            }
                        }
                        Intent intent = new Intent(WatchBindAndUnbindActivity.this,WatchUnbindTypeActivity.class);
                        intent.putExtra("INTENT_KEY_WATCH_ID",watchId);
                        // If "watchbindlist" was absent, the null list is still put into the
                        // intent as this extra.
                        intent.putParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST",bindList);
                        startActivity(intent);
                    }
                    else {
                        ToastUtils.showError(WatchBindAndUnbindActivity.this, R.string.get_watch_users_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManager().requestWatchBindList(task, watchId,0);
    }


    /**
     * On API 23 and above, camera permission is checked at runtime. Below 23 it is granted at
     * install, so CaptureActivity opens directly. When the system asks for a rationale, an
     * explanatory dialog precedes the request; otherwise the request is sent at once.
     */
    private void startCapture() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(WatchBindAndUnbindActivity.this, CaptureActivity.class);
                startActivity(intent);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new CommonDialog.AlertDialogBuilder(this)
                        .setTitle(R.string.hint)
                        .setMessage(R.string.tour_permission_hint)
                        .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                refreshUserInfo();
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                refreshUserInfo();
            }
        }else {
            Intent intent = new Intent(WatchBindAndUnbindActivity.this, CaptureActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Only issues the camera permission request. The answer arrives in onRequestPermissionsResult,
     * whose check for code 206 must match the value used here.
     */
    public void refreshUserInfo() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 206);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 206) {
            // Android delivers an empty grantResults array when the request is interrupted, and
            // this check treats that case as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(WatchBindAndUnbindActivity.this, CaptureActivity.class);
                startActivity(intent);
            } else {
                // Both dialog buttons only log, so a denial leaves the user on this screen without
                // opening CaptureActivity.
                PermissionDialogs.showPermissionDeniedDialog(this, "相机", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                });
            }
        }
    }

}
