/*
 * Checks single listen. After login and the admin-info load, pressing the screen's button sends
 * the signed-in guardian's own phone number to /watch/setCallToMonitor. A dialog then shows that
 * number followed by the call_monitor_msg text.
 */
package com.obdalor.cn.UI.Call;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Single listen: the watch calls back the signed-in guardian's phone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class CallMonitorJobsTest {
    @Test
    public void theGuardiansOwnPhoneIsSentToTheWatchToCallBack() {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        AppTestSupport.idle();
        // as the home tile opens it: a plain intent
        CallMonitorActivity monitor = Robolectric.buildActivity(CallMonitorActivity.class).setup().get();
        // Waits until /watch/admininfo has been requested and the latest dialog is no longer
        // showing, so the dialog read after the press is a new one and not one left from loading.
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/admininfo") != null
                && !ShadowDialog.getLatestDialog().isShowing());
        AppTestSupport.waitForReplies();

        monitor.findViewById(R.id.button).performClick();
        // dialog_message is looked up in the latest dialog, so the wait ends only once a dialog
        // holding that view is on top.
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/setCallToMonitor") != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        assertEquals(AppTestSupport.PHONE, AppTestSupport.server.lastCall("/watch/setCallToMonitor").params.get("phone"));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(AppTestSupport.PHONE + monitor.getString(R.string.call_monitor_msg),
                ((TextView) done.findViewById(R.id.dialog_message)).getText().toString());
    }
}
