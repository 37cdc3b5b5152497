/*
 * Tests the watch quick-switch list, one switch's detail screen and the mobile-data limit screen.
 * Setup logs in, opens the list, and waits both for the getSets request and for its replies, so
 * the rows reflect server state before any is looked up. Rows are found through
 * WatchSettingsTestSupport.row by a string resource id, and each request is read with sentAfter
 * against a call count taken just before the click.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Quick switches, one switch's detail, the mobile-data limit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class QuickSwitchJobsTest {
    private WatchQuickSwitchActivity quickSwitches;

    @Before
    public void openQuickSwitchesAsTheSettingsMenuDoes() {
        AppTestSupport.login();
        quickSwitches = Robolectric.buildActivity(WatchQuickSwitchActivity.class).setup().get();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/getSets") != null);
        AppTestSupport.waitForReplies();
    }

    @Test
    public void theNoDisturbSwitchSendsTheOppositeStateAndTheRowFollows() {
        RecyclerView list = quickSwitches.findViewById(2131296931);
        int before = AppTestSupport.calls("/watch/setswitch");
        // The row is found by string 2131755622, and its ivState view is clicked rather than the
        // row, which would open a detail screen instead.
        WatchSettingsTestSupport.row(quickSwitches, list, 2131755622).findViewById(R.id.ivState).performClick();
        Map<String, String> params = WatchSettingsTestSupport.sentAfter("/watch/setswitch", before);
        assertEquals("1", params.get("type"));
        assertEquals("1", params.get("value"));
        assertEquals("w1001", params.get("watchid"));
        // The stored watch config must hold the value just sent, so the model is updated to match
        // the request.
        assertEquals(1, com.obsalin.watch2.Iflytek.Framework.AppManager.getInstance().getWatchConfigModel().getWatchConfig().getNoDisturb());
    }

    @Test
    public void aRowOpensItsDetailWhoseSwitchTogglesThatType() {
        RecyclerView list = quickSwitches.findViewById(2131296931);
        // The detail's toggle starts unselected, sends type "5" with value "1", and becomes
        // selected only afterwards, which is why it is awaited.
        WatchSettingsTestSupport.row(quickSwitches, list, 2131755089).performClick();
        Intent next = shadowOf(quickSwitches).getNextStartedActivity();
        WatchQuickSwitchDetailActivity detail = Robolectric.buildActivity(WatchQuickSwitchDetailActivity.class, next).setup().get();
        View toggle = detail.findViewById(R.id.iv_switch);
        assertFalse(toggle.isSelected());
        int before = AppTestSupport.calls("/watch/setswitch");
        toggle.performClick();
        Map<String, String> params = WatchSettingsTestSupport.sentAfter("/watch/setswitch", before);
        assertEquals("5", params.get("type"));
        assertEquals("1", params.get("value"));
        AppTestSupport.waitFor(toggle::isSelected);
        assertTrue(toggle.isSelected());
    }

    /**
     * Empty input and a twenty-digit number are both refused with a dialog and no request; "500",
     * with the switch turned on, is sent as type "10", value "1", data "500", and the screen then
     * finishes.
     */
    @Test
    public void theDataLimitIsSentWithItsNumberAndAnEmptyOrTooLargeOneIsRefused() {
        RecyclerView list = quickSwitches.findViewById(2131296931);
        WatchSettingsTestSupport.row(quickSwitches, list, 2131755284).performClick();
        Intent next = shadowOf(quickSwitches).getNextStartedActivity();
        DataLimitActivity limit = Robolectric.buildActivity(DataLimitActivity.class, next).setup().get();
        EditText number = limit.findViewById(R.id.et_limit);
        int before = AppTestSupport.calls("/watch/setswitch");
        number.setText("");
        limit.findViewById(R.id.iv_send_message).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Idling first lets any background send run, so an unchanged count proves that none was
        // made.
        AppTestSupport.idle();
        assertEquals(before, AppTestSupport.calls("/watch/setswitch"));

        number.setText("99999999999999999999");
        limit.findViewById(R.id.iv_send_message).performClick();
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(limit.getString(R.string.txt_data_restriction_overflow), shown.getText().toString());
        AppTestSupport.idle();
        assertEquals(before, AppTestSupport.calls("/watch/setswitch"));

        number.setText("500");
        // The switch is clicked before sending, which makes the request carry value "1".
        limit.findViewById(R.id.iv_switch).performClick();
        limit.findViewById(R.id.iv_send_message).performClick();
        Map<String, String> params = WatchSettingsTestSupport.sentAfter("/watch/setswitch", before);
        assertEquals("10", params.get("type"));
        assertEquals("1", params.get("value"));
        assertEquals("500", params.get("data"));
        AppTestSupport.waitFor(limit::isFinishing);
        assertTrue(limit.isFinishing());
    }
}
