/*
 * Shows a dialog asking the user to grant a named OS permission and, on confirm, tries to open a
 * screen where it can be granted. Build.MANUFACTURER picks the screen: two manufacturer names go
 * to vendor management activities, and every other device goes to this package's standard
 * app-details settings page. A failure to open a screen is either ignored or reported with a short
 * toast. The caller's listeners run after the dialog closes.
 */
package com.obsalin.watch2.Iflytek.prefs;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.CustomDialog;

public class PermissionHelper {

    public static boolean settingsPrompted = false;
    public static boolean huaweiPrompted = false;
    public static boolean hisensePrompted = false;
    public static boolean otherPrompted = false;

    public static void showPermissionDialog(final Context context, String requiredPermission,
                                             final View.OnClickListener cancelListener, final View.OnClickListener confirmListener) {
        String template = context.getString(R.string.os_permission_tips);
        // The permission name is inserted into the os_permission_tips template with String.format,
        // so the template must hold one matching placeholder.
        String message = String.format(template, requiredPermission);
        new CustomDialog.Builder(context)
                .setTitle(R.string.need_os_permission)
                .setMessage(message)
                .setPositiveButton(2131755425, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings open before the dialog is dismissed and before confirmListener
                        // runs. Both listeners receive a null View, so they must not use their
                        // argument.
                        openPermissionSettings(context);
                        dialog.dismiss();

                        if (confirmListener != null) {
                            confirmListener.onClick(null);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (cancelListener != null) {
                            cancelListener.onClick(null);
                        }
                    }
                })
                .show();

    }

    private static void openPermissionSettings(Context context) {
        // The manufacturer string is lowercased before an exact match, so only those two exact
        // names take the vendor branches.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (TextUtils.equals(manufacturer,"huawei")) {
            openHuaweiManager(context);
        }else if (TextUtils.equals(manufacturer,"hisense")){
            openHisenseSafe(context);
        }else {
            try {
                // Every other device gets the app's own details page, addressed by a package: URI,
                // and any exception from starting it is silently swallowed.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + context.getPackageName());
                intent.setData(uri);
                context.startActivity(intent);
            } catch (Exception exception) {

            }
        }
    }

    private static void openHuaweiManager(Context context) {
        try {
            // First tries the vendor's permission manager by explicit component in a new task; if
            // no such activity exists, it tries a settings component instead. An exception from
            // that second start is not caught by the sibling clause and reaches the caller. Other
            // failures of the first start show a toast.
            Intent intent = new Intent("com.example.activity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity");
            intent.setComponent(comp);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent("com.example.activity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.Android.settings",
                    "com.android.settings.permission.TabItem");
            intent.setComponent(comp);
            context.startActivity(intent);
            e.printStackTrace();
        }catch (Exception e){
            Toast.makeText(context, context.getResources().getString(R.string.find_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openHisenseSafe(Context context) {
        try {
            // Starts a vendor security app by explicit component with no task flag, and any
            // failure, including a missing app, only shows a toast.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.hmct.safe", "com.android.hmct.safe.MobileSafeMainActivity"));
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.find_failed), Toast.LENGTH_SHORT).show();
        }
    }

}
