/*
 * Runs the app's launch screen. On API 23 and above it checks runtime permissions and waits for
 * the user's answer in onRequestPermissionsResult; older devices go straight on. Once permissions
 * pass, onPermissionGranted starts the push service, kicks off product checks and loads a splash
 * ad into adLayout. Every ad outcome except a click ends in enterNextScreen, which opens login or
 * the main screen and finishes this activity. The adCancelled flag is shared by the ad callbacks
 * so that a cancel followed by a dismiss does not navigate twice.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.Manifest;
import android.app.Activity;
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
import android.view.View;
import android.widget.LinearLayout;

import com.talmetec.sdk.AdxTool;
import com.talmetec.sdk.view.SplashAd;
import com.talmetec.sdk.view.SplashAdListener;
import com.obdalor.cn.R;
import com.iflytek.pushclient.PushManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.common.subscription.PermissionDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductCallback;
import com.obsalin.watch2.Iflytek.productmanager.ProductRepository;

public class AppStartActivity extends Activity {
    private Handler handler = new Handler();
    private boolean launched = false;
    /**
     * Kept in a field because the onAdPresent callback reads the ad's view from it.
     */
    private SplashAd splashAd;
    /**
     * Container the ad view is added to once an ad is presented.
     */
    private LinearLayout adLayout;
    /**
     * Set by onAdCancel so that a later onAdDismissed skips its own navigation; loadSplashAd
     * resets it to false for each new ad.
     */
    private boolean adCancelled = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_start_activity);
        adLayout = (LinearLayout) findViewById(R.id.advertising_page_layout);


        // Either proceeds at once through onPermissionGranted or leaves the flow to continue in
        // onRequestPermissionsResult.
        checkPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases any subscriptions registered under this instance's toString() key, the same key
        // form other screens use with SubscriptionManager.
        SubscriptionManager.unsubscribeAll(toString());
    }

    /**
     * True from onResume until the next onPause.
     */
    public boolean resumed = false;

    @Override
    public void onResume() {
        super.onResume();
        // This branch runs only when onResume arrives while the flag is still true from an earlier
        // onResume with no onPause in between.
        if(resumed){
            resumeAfterAd();
        }
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private void checkPermissions() {
        // Below API 23 permissions are granted at install time, so the flow continues directly.
        if (Build.VERSION.SDK_INT >= 23) {
            Log.d("test", "checkPermissions");
            Log.d("test", "READ_PHONE_STATE : " + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE));
            Log.d("test", "WRITE_EXTERNAL_STORAGE : " + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE));
            Log.d("test", "ACCESS_FINE_LOCATION : " + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION));
            Log.d("test", "ACCESS_COARSE_LOCATION : " + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION));
            // Phone state and storage are both required, but either location level is enough; for
            // example, coarse location with phone and storage granted still proceeds.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
                onPermissionGranted();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_SETTINGS)) {
                new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hint)
                        .setMessage(R.string.tour_permission_hint)
                        .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                requestPermissions();
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                requestPermissions();
            }
        } else {
            onPermissionGranted();
        }
    }

    private void requestPermissions() {
        // Asks for three permissions under request code 201, which onRequestPermissionsResult
        // matches; coarse location is not requested here.
        ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION
                },
                201);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("test", "onRequestPermissionsResult");
        boolean permissionAllGranted = true;
        String deniedPermissions = "";

        // These loops only build strings for the debug log.
        String tempPermissions = "";
        for (String permission : permissions) {
            tempPermissions += " " + permission;
        }
        String tempGrantResults = "";
        for (int grantResult : grantResults) {
            tempGrantResults += " " + grantResult;
        }
        Log.d("test", "permissions:" + tempPermissions);
        Log.d("test", "grantResults:" + tempGrantResults);
        // Results for any other request code are ignored.
        if (requestCode == 201) {
            // An empty permissions array leaves permissionAllGranted true, so the flow continues
            // as if everything was granted.
            if (permissions.length >= 1) {
                permissionAllGranted = true;
                for (int i = 0; i < permissions.length; i++) {
                    // Relies on grantResults being index-aligned with permissions.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // Each denied permission adds its display label followed by a list
                        // separator; a denied permission not listed here still clears
                        // permissionAllGranted but adds no label.
                        switch (permissions[i]) {
                            case Manifest.permission.READ_PHONE_STATE:

                                deniedPermissions += "电话、";
                                break;
                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                deniedPermissions += "存储、";
                                break;
                            case Manifest.permission.ACCESS_FINE_LOCATION:
                                deniedPermissions += "位置、";
                                break;
                        }
                        permissionAllGranted = false;
                    }
                }
            }

            if (!permissionAllGranted) {
                // If only unlisted permissions were denied, the label string stays empty and no
                // dialog is shown.
                if (!TextUtils.isEmpty(deniedPermissions)) {
                    // Drops the trailing separator, e.g. phone and location denied gives "电话、位置、"
                    // which becomes "电话、位置".
                    if (deniedPermissions.endsWith("、")) {
                        deniedPermissions = deniedPermissions.substring(0, deniedPermissions.length() - 1);
                    }
                    // Both dialog buttons finish the activity, so any denial here ends the launch.
                    PermissionDialogs.showPermissionDeniedDialog(this, deniedPermissions,
                            new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    Log.d("test", "!permissionAllGranted  return");
                                    finish();
                                }
                            }, new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    Log.d("test", "!permissionAllGranted  return");
                                    finish();
                                }
                            });
                }
            } else {
                onPermissionGranted();
            }
        }
    }

    private void onPermissionGranted() {
        Log.d("BaseActivity", "onPermissionGranted: ");
        // A push start failure is only logged and does not stop the launch.
        try {
            PushManager.startWork(this, "YOUR_PUSH_APP_ID");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BaseActivity", "onPermissionGranted: Exception " + e.getMessage());
        }
        AppManager.getInstance().getProductNameModel().checkProductName(AppManager.getInstance().getProductName());

        // Passes a null callback, so this screen does not wait for the product list.
        ProductRepository.getInstance().loadProducts((ProductCallback) null);

        // If setting up the ad throws right away, the user goes straight to the next screen
        // instead of waiting on ad callbacks.
        try {
            loadSplashAd();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SplashAdActivity", "loadAdView: ", e.getCause());
            enterNextScreen();
        }
    }

    private void enterNextScreen() {
        // An empty token sends the user to login. Otherwise MainActivity opens with CLEAR_TOP and
        // SINGLE_TOP, so an existing instance is reused. Both paths finish this screen so Back
        // does not return to it.
        if (TextUtils.isEmpty(AppManager.getInstance().getUserModel().getUserInfo().getToken())) {
            startActivity(new Intent(this, UserLoginActivity.class));
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }


    public void loadSplashAd() {
        // Reset so that a cancel from an earlier ad does not suppress navigation for this one.
        adCancelled = false;
        // Initialises the ad tool with the app id and the literal "1" before SplashAd is built.
        AdxTool.instance(this, "YOUR_AD_APP_ID", "1");
        splashAd = new SplashAd(this, new SplashAdListener() {
            @Override public void onAdPresent() {
                Log.i("SplashAdActivity", "onAdPresent");
                View splashAdView = splashAd.getView();
                // Nothing is added if the ad returns no view.
                if(splashAdView != null){
                    adLayout.addView(splashAdView);
                }
            }

            @Override public void onAdDismissed() {
                Log.i("SplashAdActivity", "onAdDismissed isAdCancel=" + adCancelled);
                // onAdCancel has already navigated, so skipping here prevents a second
                // enterNextScreen and a second finish.
                if(!adCancelled) {
                    enterNextScreen();
                }
            }

            @Override public void onAdFailed(String errMsg) {
                Log.i("SplashAdActivity", "onAdFailed");
                // A failed ad must not block the launch, so it navigates immediately.
                enterNextScreen();
            }

            @Override public void onAdClick() {
                Log.i("SplashAdActivity", "onAdClick");
            }

            @Override public void onAdCancel() {
                Log.i("SplashAdActivity", "onAdCancel");
                // The flag is set before navigating so a dismiss callback that follows is ignored.
                adCancelled = true;
                enterNextScreen();
            }
        });
    }

    // Moves on to the next screen if the activity is already marked as resumed.
    private void resumeAfterAd() {
        Log.d("SplashAdActivity", "this.hasWindowFocus():" + this.hasWindowFocus());
        // On the onResume path resumed is already true, so this takes the enterNextScreen branch.
        if (resumed == true) {
            enterNextScreen();
        } else {
            resumed = true;
        }
    }
}
