/*
 * Robolectric tests that drive the watch-settings screens and check the request each save sends to
 * AppTestSupport.server. Every test opens its screen through open, which waits for the screen's
 * own /watch/getSets request and its reply, so the controls already hold the loaded settings
 * before anything is clicked. A test then counts the calls on a path just before the click that
 * should send, and hands that count to WatchSettingsTestSupport.sentAfter, so only a request made
 * after that point is matched and its params returned. AppTestSupport.login runs before each test.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.WheelView.WheelView;
import com.obdalor.cn.UI.Home.HomeGridAndMoreMenuTest;
import com.obdalor.cn.UI.Home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Volume, alert mode, timed power on/off, the watch's Wi-Fi, photo sync mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class WatchSettingsJobsTest {
    @Before
    public void logIn() {
        AppTestSupport.login();
    }

    /**
     * Same as open(screen, null), for screens that need no intent extras.
     */
    private static <T extends android.app.Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    /**
     * Fails through sentAfter if the screen never asks for its settings; idle then runs any work
     * queued once that reply is handled.
     */
    private static <T extends android.app.Activity> T open(Class<T> screen, Intent sent) {
        // Counted before the activity is built, because building it is what sends the request.
        int before = AppTestSupport.calls("/watch/getSets");
        // setup() takes the activity through create, start and resume, so it sends its settings
        // request here.
        T activity = Robolectric.buildActivity(screen, sent).setup().get();
        WatchSettingsTestSupport.sentAfter("/watch/getSets", before);
        AppTestSupport.idle();
        return activity;
    }

    @Test
    public void theVolumeShownIsTheWatchsAStepUpIsSavedAndTheBarEndsAtTheLoudestStep() {
        SetVolumeActivity volume = open(SetVolumeActivity.class);
        // 4 is the volume the loaded settings put on the bar before any click.
        assertEquals(4, ((SeekBar) volume.findViewById(R.id.sb_volume)).getProgress());
        // One step up from 4 gives 5, the value the save below must send.
        volume.findViewById(R.id.iv_volume_up).performClick();
        // Counted after the step-up click and just before save, so sentAfter matches the save's
        // request and no earlier one.
        int before = AppTestSupport.calls("/watch/setvolume");
        volume.findViewById(R.id.iv_send_message).performClick();
        assertEquals("5", WatchSettingsTestSupport.sentAfter("/watch/setvolume", before).get("value"));
        // The screen finishes only after the save's reply is handled, so the test waits for that
        // instead of checking at once.
        AppTestSupport.waitFor(volume::isFinishing);
        assertTrue(volume.isFinishing());

        // A fresh screen loads the settings again, so this part starts from what the server now
        // returns.
        SetVolumeActivity again = open(SetVolumeActivity.class);
        SeekBar bar = again.findViewById(R.id.sb_volume);
        // Dragging to the bar's maximum is sent as 6, the loudest step.
        bar.setProgress(bar.getMax());
        before = AppTestSupport.calls("/watch/setvolume");
        again.findViewById(R.id.iv_send_message).performClick();
        assertEquals("6", WatchSettingsTestSupport.sentAfter("/watch/setvolume", before).get("value"));
    }

    @Test
    public void theBarDraggedToZeroRestsAtTheQuietestStepWhichIsSent() {
        SetVolumeActivity volume = open(SetVolumeActivity.class);
        SeekBar bar = volume.findViewById(R.id.sb_volume);
        // The screen moves a progress of 0 back up to 1, which the assertion below checks before
        // anything is sent.
        bar.setProgress(0);
        assertEquals(1, bar.getProgress());
        int before = AppTestSupport.calls("/watch/setvolume");
        volume.findViewById(R.id.iv_send_message).performClick();
        assertEquals("1", WatchSettingsTestSupport.sentAfter("/watch/setvolume", before).get("value"));
    }

    @Test
    public void theChosenAlertModeIsSavedAsItsCode() {
        WatchAlertModeActivity mode = open(WatchAlertModeActivity.class);
        RecyclerView list = mode.findViewById(R.id.recyclerview);
        // The row is found by its text1 label, compared with the resource string; the screen saves
        // that choice as code "1".
        WatchSettingsTestSupport.row(mode, list, R.id.text1, mode.getString(2131755069)).performClick();
        int before = AppTestSupport.calls("/watch/setalertmode");
        mode.findViewById(R.id.iv_save).performClick();
        assertEquals("1", WatchSettingsTestSupport.sentAfter("/watch/setalertmode", before).get("value"));
        AppTestSupport.waitFor(mode::isFinishing);
        assertTrue(mode.isFinishing());
    }

    @Test
    public void powerOnIsSwitchedOnAndItsTimeSetOnTheWheels() {
        TimingSwitchActivity timing = open(TimingSwitchActivity.class);
        // 07:00 is the power-on time the loaded settings show before any change.
        assertEquals("07:00", ((TextView) timing.findViewById(R.id.text_power_on_time)).getText().toString());
        int before = AppTestSupport.calls("/watch/timingswitch");
        // Tapping the switch on its own already sends a timingswitch request, with onenable 1.
        timing.findViewById(R.id.iv_on_switch).performClick();
        assertEquals("1", WatchSettingsTestSupport.sentAfter("/watch/timingswitch", before).get("onenable"));

        timing.findViewById(R.id.ll_on_time).performClick();
        // The on-time row starts the time picker; Robolectric only records that intent, so the
        // test builds the picker from it by hand.
        Intent next = shadowOf(timing).getNextStartedActivity();
        TimingSwitchSetTimeActivity setTime = Robolectric.buildActivity(TimingSwitchSetTimeActivity.class, next).setup().get();
        ((WheelView) setTime.findViewById(R.id.service_dial_hour)).setCurrentItem(8);
        ((WheelView) setTime.findViewById(R.id.service_dial_minute)).setCurrentItem(30);
        // Hour wheel item 8 and minute wheel item 30 give the time 08:30 that the first screen is
        // expected to show at the end.
        before = AppTestSupport.calls("/watch/timingswitch");
        setTime.findViewById(R.id.iv_title_save).performClick();
        Map<String, String> params = WatchSettingsTestSupport.sentAfter("/watch/timingswitch", before);
        assertEquals("1", params.get("onenable"));
        AppTestSupport.waitFor(setTime::isFinishing);
        assertTrue(setTime.isFinishing());
        // Checked on the first screen without any result being handed back to it from the picker.
        assertEquals("08:30", ((TextView) timing.findViewById(R.id.text_power_on_time)).getText().toString());
    }

    @Test
    public void aScannedNetworkIsSentWithThePasswordTypedAndASpaceAsksFirst() {
        SetWifiActivity wifi = open(SetWifiActivity.class);
        EditText ssid = wifi.findViewById(R.id.et_ap_name);
        EditText pwd = wifi.findViewById(R.id.et_ap_pwd);
        // The SSID field opens already filled from the loaded settings.
        assertEquals("HomeNet", ssid.getText().toString());
        int scans = AppTestSupport.calls("/watch/getwifis");
        // A scan sends /watch/getwifis, and the list is filled only once its reply is handled,
        // hence the wait on the adapter below.
        wifi.findViewById(R.id.btn_scan_wifi_hotspot).performClick();
        WatchSettingsTestSupport.sentAfter("/watch/getwifis", scans);
        RecyclerView list = wifi.findViewById(R.id.rv_wifi_list);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
        WatchSettingsTestSupport.row(wifi, list, R.id.tvWifiStatus, "Library-Free").performClick();
        // Picking a scanned network copies its name into the SSID field.
        assertEquals("Library-Free", ssid.getText().toString());

        int before = AppTestSupport.calls("/watch/setwifi");
        // A password with a space makes the screen show a dialog first; the unchanged call count
        // below proves no setwifi request went out.
        pwd.setText("lib pass");
        wifi.findViewById(R.id.btn_set_wifi_to_watch).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, AppTestSupport.calls("/watch/setwifi"));

        pwd.setText("libpass1");
        wifi.findViewById(R.id.btn_set_wifi_to_watch).performClick();
        // Counted from the same before as the refused attempt, so this request must be the first
        // setwifi since then.
        Map<String, String> params = WatchSettingsTestSupport.sentAfter("/watch/setwifi", before);
        assertEquals("Library-Free", params.get("ssid"));
        assertEquals("libpass1", params.get("pwd"));
        assertEquals("a4:12:42:00:00:02", params.get("mac"));
        // Besides the ssid and password, the request also carries a mac and enable 1.
        assertEquals("1", params.get("enable"));
        // The success toast appears only after the setwifi reply is handled.
        AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(wifi.getString(R.string.wifi_setting_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSecondPhotoSyncModeChosenFromTheMoreMenuIsSavedForTheCurrentWatch() {
        // The main screen comes from the home tests' helper.
        MainActivity main = HomeGridAndMoreMenuTest.openMain();
        AppTestSupport.waitForReplies(); // the main screen's own getSets
        // The sync entry in the More menu starts WatchSyncActivity; its intent is passed to open
        // so the screen gets the extras main sent.
        HomeGridAndMoreMenuTest.tapMenu(main, R.string.fragment_setting_watch_sync);
        WatchSyncActivity sync = open(WatchSyncActivity.class, shadowOf(main).getNextStartedActivity());
        // The first mode is checked when the screen opens, from the loaded settings.
        assertTrue(((CheckBox) sync.findViewById(R.id.pic_sync_mode_one_box)).isChecked());
        sync.findViewById(R.id.pic_sync_mode_two).performClick();
        int before = AppTestSupport.calls("/watch/setconfig");
        sync.findViewById(R.id.btnSave_TitleBar).performClick();
        Map<String, String> params = WatchSettingsTestSupport.sentAfter("/watch/setconfig", before);
        // The request names the current watch, w1001, and saves the second mode under key
        // pic_sync_mode as data "2".
        assertEquals("w1001", params.get("watchid"));
        assertEquals("pic_sync_mode", params.get("key"));
        assertEquals("2", params.get("data"));
        AppTestSupport.waitFor(sync::isFinishing);
        assertTrue(sync.isFinishing());
    }
}
