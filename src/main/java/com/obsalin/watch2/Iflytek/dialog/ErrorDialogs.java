/*
 * Shows notice dialogs for errors on a given Activity, built with CustomDialog from a string
 * resource, plain text or a numeric error code. Each public method returns without showing
 * anything when the Activity is null or already finishing. On the error-code path the OK button
 * also drives session handling. The caller's listener runs first, then the dialog is dismissed,
 * and two specific codes then log the user out and move to another screen.
 */
package com.obsalin.watch2.Iflytek.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.ActivityStack;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Framework.constants.ErrorMessages;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

public class ErrorDialogs
{
    public static void showErrorRes(final Activity activity, final int resId)
    {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .setTitle(R.string.notice_title)
                .setMessage(resId)
                .setNegativeButton(R.string.btn_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    public static void showErrorText(final Activity activity, final String message)
    {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .setTitle(R.string.notice_title)
                .setMessage(message)
                .setNegativeButton(R.string.btn_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    public static void showErrorCode(final Activity activity, int titleId, int errorCode)
    {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // A null listener means OK only dismisses the dialog, apart from the built-in handling of
        // codes 10002 and 10009.
        showErrorWithAction(activity, titleId, errorCode, null);
    }

    public static void showErrorWithAction(final Activity activity,
            int titleId, final int errorCode, final DialogInterface.OnClickListener actionListener)
    {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(ErrorMessages.getErrorMessage(activity, errorCode) + String.format("[%1$s]", String.valueOf(errorCode)))
                .setNegativeButton(R.string.btn_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller's listener runs before dismiss and before any logout or
                        // navigation, so it acts while the dialog is still open.
                        if (actionListener != null) {
                            actionListener.onClick(dialog, which);
                        }

                        dialog.dismiss();

                        // 10002: log out and go back to the login page
                        if (errorCode == 10002) {
                            AppManager.getInstance().getUserModel().logout();
                            ActivityStack.finishAll();
                            Intent intent = new Intent(activity, UserLoginActivity.class);
                            activity.startActivity(intent);
                        } else if (errorCode == 10009) {
                            // Unlike code 10002, this branch only sends a logout request, and the
                            // local session is cleared later by its callback. Navigation to the
                            // home screen below happens at once, without waiting for that request.
                            waitForRequestThenLogout();

                            //回到首页
                            Intent intent = new Intent(activity, MainActivity.class);
                            // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity
                            // in the task and closes everything above it, instead of stacking a
                            // new copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                    }
                });
        builder.show();
    }

    /**
     * Clears the local session only once the request completes and is no longer in the Getting
     * state; if onComplete fires while it is still Getting, nothing is cleared. The listener is
     * attached before requestLogout receives the request.
     */
    private static void waitForRequestThenLogout() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                AppManager.getInstance().getUserModel().logout();
            }
        });
        AppManager.getInstance().getUserModel().requestLogout(request);
    }
}
