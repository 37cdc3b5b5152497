/*
 * Runs the launch sequence in a fixed order: native signature check, then privacy consent, then
 * the phone and storage permission check, then service start-up and navigation. A failed signature
 * check ends the launch in a dialog whose only button finishes the activity. Otherwise a stored
 * flag decides whether the privacy dialog must be accepted first. Each stage calls the next one
 * directly or from a callback, and checkPermissions is the single entry into initServices. A
 * rejected privacy dialog or a denied permission finishes the activity instead. initServices
 * starts background work and, 500 ms later, routes to the login or main screen based on the stored
 * token.
 */
package com.obdalor.cn.UI.Setting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.amap.api.maps.MapsInitializer;
import com.obdalor.cn.R;
import com.obdalor.cn.Framework.AppDataHelper;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.PrivacyDialog;
import com.obdalor.cn.UI.User.UserLoginActivity;
import com.obdalor.cn.productmanager.OnFinishListener;
import com.obdalor.cn.productmanager.ProductHelper;
import com.iflytek.pushclient.PushManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.prefs.PermissionHelper;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

public class AppStartActivity extends Activity {

    private final static String TAG = "AppStartActivity";

    private boolean initialized = false;
    
    private boolean showingPolicy = false;

    /**
     * Kept as a field so the onAgree and onReject callbacks can dismiss the same dialog instance
     * that showPrivacyDialog created.
     */
    private PrivacyDialog privacyDialog;

    // 加载签名校验的本地库
    static {
        // Loaded in a static initializer so the native signCheck is bound before onCreate first
        // calls it; if the library cannot be loaded, class initialisation fails and the activity
        // never starts.
        System.loadLibrary("signaturecheck");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_start);
        initViews();
        // Only a positive result counts as a pass; zero and negative results both lead to the
        // invalid-version dialog, whose single button finishes the activity.
        final int result = signCheck(this);
        Log.d(TAG, "onCreate: result = " + result);
        if (result > 0) {
            // 签名校验通过，检查隐私政策是否已同意
            boolean policyAgreed = PrefsHelper.getBoolean("KEY_POLICY_AGREED", false);
            // The default of false means a first launch, with no stored flag, always shows the
            // dialog; the flag becomes true only in onAgree.
            if (!policyAgreed) {
                showingPolicy = true;
                // The dialog does not continue the launch on its own; only its onAgree callback
                // goes on to checkPermissions.
                showPrivacyDialog();
            } else {
                checkPermissions();
            }
        } else {
            // 签名校验失败，应用不合法
            new CustomDialog.Builder(this)
                    .setTitle(R.string.common_title_tips)
                    .setMessage(R.string.message_app_version_invalid)
                    .setNegativeButton(R.string.ensure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Implemented in the native library loaded above; onCreate reads only the sign of the returned
     * value.
     */
    public static native int signCheck(Context context);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases every subscription registered under this activity's toString key, the same key
        // scheme the other screens use with SubscriptionManager.
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void checkPermissions() {
        // Below API 23, permissions are granted at install time, so startup goes straight to
        // initServices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("test", "checkPermissions");
            Log.d("test", "READ_PHONE_STATE : " + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE));
            Log.d("test", "WRITE_EXTERNAL_STORAGE : " + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE));
            Log.d("test", "ACCESS_FINE_LOCATION : " + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION));
            Log.d("test", "ACCESS_COARSE_LOCATION : " + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION));

            // Only phone state and storage gate startup; the location states are logged above but
            // never required.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                initServices();
            } else {
                // The rationale check is true when the user denied before without choosing not to
                // be asked again; in that case the tips dialog explains first and requests on
                // confirm, otherwise the request is made directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new CustomDialog.Builder(this)
                            .setTitle(R.string.common_title_tips)
                            .setMessage(R.string.message_check_permission_fail)
                            .setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPhoneAndStoragePermissions();
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    requestPhoneAndStoragePermissions();
                }

            }
        } else {
            initServices();
        }
    }

    /**
     * Request code 201 must match the case in onRequestPermissionsResult, otherwise the answer is
     * ignored and startup stalls.
     */
    private void requestPhoneAndStoragePermissions() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                201);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("test", "onRequestPermissionsResult");
        // Collects a label for each denied permission; for example, with both denied it becomes
        // "电话、存储、", and the trailing separator is trimmed to "电话、存储" before display.
        String permissionNotes = "";
        StringBuilder sb = new StringBuilder();
        for (String permission : permissions) {
            sb.append(" " + permission);
        }
        StringBuilder sb2 = new StringBuilder();
        for (int result : grantResults) {
            sb2.append(" " + result);
        }
        Log.d("test", "permissions:" + sb.toString());
        Log.d("test", "grantResults:" + sb2.toString());
        switch (requestCode) {
            case 201:
                boolean permissionAllGranted = true;
                // If the permissions array is empty, the loop never runs, permissionAllGranted
                // stays true and initServices is called.
                if (permissions.length >= 1) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionAllGranted = false;
                            switch (permissions[i]) {
                                case Manifest.permission.READ_PHONE_STATE:
                                    permissionNotes += "电话、";
                                    break;
                                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                    permissionNotes += "存储、";
                                    break;
                                case Manifest.permission.ACCESS_FINE_LOCATION:
                                    permissionNotes += "位置、";
                                    break;
                            }
                        }
                    }
                }
                if (permissionAllGranted == false) {
                    // A dialog is shown only when at least one denied permission has a label;
                    // otherwise nothing further happens and the activity stays open.
                    if (!TextUtils.isEmpty(permissionNotes)) {
                        if (permissionNotes.endsWith("、")) {
                            permissionNotes = permissionNotes.substring(0, permissionNotes.length() - 1);
                        }
                        // Both dialog buttons finish the activity, so any denial ends startup
                        // here.
                        PermissionHelper.showPermissionDialog(this, permissionNotes, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d("test", "!permissionAllGranted  return");
                                        finish();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d("test", "!permissionAllGranted  return");
                                        finish();
                                    }
                                }
                        );
                    }
                } else {
                    initServices();
                }
                break;
        }
    }


    private void initViews() {
    }

    /**
     * Push start failures are caught and logged so they cannot stop the product fetch, the config
     * prefetch or navigation; the product list is fetched with no listener, so its result is not
     * awaited.
     */
    private void initServices() {
        Log.d(TAG, "onPermissionGranted: ");
        try {
            PushManager.startWork(this, "YOUR_PUSH_APP_ID");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "onPermissionGranted: Exception " + e.getMessage());
        }

        ProductHelper.getInstance().fetchProductList((OnFinishListener) null);
        AppManager.getInstance().getExtraModel().prefetchAllConfigs(AppManager.getInstance().getContext());

        // The Handler is created on the main thread, so navigateToNextScreen runs on the UI thread
        // 500 ms after the fetches are started.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateToNextScreen();
            }
        }, 500);
    }

    private void navigateToNextScreen() {
        // Skips navigation when the activity was finished during the delay, so no second screen is
        // launched.
        if(isFinishing()){
            return;
        }

        String token = AppManager.getInstance().getUserModel().getUserInfo().getToken();

        // An empty or null token means there is no logged-in user and the login screen opens;
        // otherwise MainActivity opens with CLEAR_TOP and SINGLE_TOP, so an existing instance is
        // brought forward rather than stacked.
        if (TextUtils.isEmpty(token)) {
            startActivity(new Intent(this, UserLoginActivity.class));
        }else{
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        // Removing this screen from the back stack means Back from the next screen does not return
        // to the launch screen.
        finish();
    }

    private void showPrivacyDialog() {
        // Reports to the map SDK that its privacy terms were shown and included before the user
        // chooses; the user's answer is reported in the callbacks below.
        MapsInitializer.updatePrivacyShow(this, true, true);
        privacyDialog = new PrivacyDialog(this);
        privacyDialog.setListener(new PrivacyDialog.PrivacyListener() {
            @Override
            public void onAgree() {
                // Writes the flag before anything else, so later launches skip the dialog even if
                // the permission step then finishes the activity.
                PrefsHelper.putBoolean("KEY_POLICY_AGREED", true);
                if (privacyDialog != null && privacyDialog.isShowing()) {
                    privacyDialog.dismiss();
                }
                // 同意后更新地图隐私协议状态
                MapsInitializer.updatePrivacyAgree(AppStartActivity.this, true);
                // checkPermissions may only start an asynchronous request, so initApp runs right
                // after it, without waiting for the permission result.
                checkPermissions();
                AppDataHelper.getInstance().initApp();
            }
            @Override
            public void onReject() {
                if (privacyDialog != null && privacyDialog.isShowing()) {
                    privacyDialog.dismiss();
                }
                // 拒绝后退出
                MapsInitializer.updatePrivacyAgree(AppStartActivity.this, false);
                // The flag stays false, so the dialog appears again on the next launch.
                finish();
            }
            @Override
            public void onPolicyClick() {
                // Opens the policy page on top of this activity while the dialog stays attached
                // here.
                Intent intent = new Intent(AppStartActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });
        privacyDialog.show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 禁用返回键和Home键
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // Returning true consumes the event, so the default Back handling, which would finish
            // the activity, never runs during startup.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
