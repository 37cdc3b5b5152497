package com.obdalor.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUtility;
import com.iflytek.pushclient.manager.PushService;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Setting.AppStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The process start, the launch gate, and the start behind the gate: login to the tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    @Config(application = AppTestSupport.AgreedApplication.class)
    public void withThePolicyAgreedTheStartSetsUpPushAndTheSdks() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), service.getComponent().getClassName());
        assertTrue(bindBroadcastSent(app));
        assertNotNull(SpeechUtility.getUtility());
    }

    private static boolean bindBroadcastSent(Application app) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("method_bind".equals(intent.getStringExtra("method"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSignatureCheckRefusesAndOkClosesTheLauncher() {
        AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.dialog_message);
        assertEquals(activity.getString(R.string.message_app_version_invalid), message.getText().toString());

        dialog.findViewById(R.id.dialog_btn_negative).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(application = AppTestSupport.AgreedApplication.class)
    public void aLoginOfTheStandInAccountOpensTheFourTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup().get();
        AppTestSupport.idle();
        TabLayout tabs = main.findViewById(R.id.tab_layout_native);
        assertEquals(4, tabs.getTabCount());
    }
}
