/*
 * Covers the temperature screen under Robolectric against the StandInServer in AppTestSupport: the
 * day's readings with a date picker, an on-demand measurement with its countdown dialog, and the
 * alarm threshold. Setup opens TemperatureActivity as the home tile does and waits until both the
 * readings and the current threshold are shown. Dialog pickers are driven by collecting their
 * NumberPickers with wheels, setting values directly and pressing the positive button. Results are
 * checked on screen and in the parameters of the latest gettemperature, wanrtemperature and
 * PushCommonText calls.
 */
package com.obdalor.cn.UI.Temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.AnimatedCountdownDialog;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Temperature history, measure now, the alarm threshold. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class TemperatureJobsTest {
    /**
     * Rebuilt in open before each test; records is that activity's list of readings.
     */
    private TemperatureActivity temperature;
    private RecyclerView records;

    @Before
    public void open() {
        AppTestSupport.login();
        // the home temperature tile's intent
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TemperatureActivity.class);
        temperature = Robolectric.buildActivity(TemperatureActivity.class, open).setup().get();
        records = temperature.findViewById(R.id.rv_all_msgs);
        // Both conditions matter because the readings and the threshold arrive by separate loads
        // and the tests read both.
        AppTestSupport.waitFor(() -> records.getAdapter().getItemCount() > 0 && text(R.id.warn_temp_value).length() > 0);
    }

    private String text(int id) {
        return ((TextView) temperature.findViewById(id)).getText().toString();
    }

    /**
     * Gives the text parameter of the latest push, or an empty string when nothing was pushed yet,
     * so callers can use contains without a null check.
     */
    private static String lastPush() {
        StandInServer.Call push = AppTestSupport.server.lastCall("/watch/PushCommonText");
        return push == null ? "" : push.params.get("text");
    }

    /**
     * Depth-first walk that adds every NumberPicker in the tree to into, in child order, and
     * returns into. Callers rely on that order: year, month, day in the date dialog, and whole
     * degrees then tenths in the threshold dialog.
     */
    private static List<NumberPicker> wheels(View view, List<NumberPicker> into) {
        if (view instanceof NumberPicker) {
            into.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                wheels(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void todaysReadingsShowNewestFirstWithoutTheFailedMeasurementAndADayCanBePicked() {
        StandInServer.Call today = AppTestSupport.server.lastCall("/watch/gettemperature/");
        assertEquals("w1001", today.params.get("guid"));
        // Today's request spans DateUtils.startOfToday to endOfToday for guid w1001.
        assertEquals(String.valueOf(DateUtils.startOfToday()), today.params.get("s_timestamp"));
        assertEquals(String.valueOf(DateUtils.endOfToday()), today.params.get("e_timestamp"));
        records.measure(0, 0);
        records.layout(0, 0, 480, 1600);
        // No shown reading may start with 0.1, and the first row, the newest, must read 36.6°C;
        // the rows exist because the list was just laid out.
        for (int i = 0; i < records.getAdapter().getItemCount(); i++) {
            assertFalse(((TextView) records.getChildAt(i).findViewById(2131297150)).getText().toString().startsWith("0.1"));
        }
        assertEquals("36.6°C", ((TextView) records.getChildAt(0).findViewById(2131297150)).getText().toString());

        temperature.findViewById(R.id.date).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        List<NumberPicker> ymd = wheels(picker.getWindow().getDecorView(), new ArrayList<>());
        ymd.get(0).setValue(yesterday.get(Calendar.YEAR));
        // The month wheel counts from 1 while Calendar.MONTH counts from 0, hence the + 1.
        ymd.get(1).setValue(yesterday.get(Calendar.MONTH) + 1);
        ymd.get(2).setValue(yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/gettemperature/") != today);
        StandInServer.Call picked = AppTestSupport.server.lastCall("/watch/gettemperature/");
        // With today starting at T, picking yesterday asks from T − 86400 to T − 1, the whole
        // previous day and nothing of today.
        assertEquals(String.valueOf(DateUtils.startOfToday() - 86400), picked.params.get("s_timestamp"));
        assertEquals(String.valueOf(DateUtils.startOfToday() - 1), picked.params.get("e_timestamp"));
    }

    @Test
    public void measuringPushesTheCommandCountsDownAndReloadsTheNewReading() {
        // Row count before measuring; the new reading must add exactly one row.
        int shown = records.getAdapter().getItemCount();
        temperature.findViewById(R.id.measure).performClick();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AnimatedCountdownDialog);
        StandInServer.Call push = AppTestSupport.server.lastCall("/watch/PushCommonText");
        assertEquals("w1001", push.params.get("watchid"));
        assertEquals("notity_temp_measure", JSON.parseObject(push.params.get("text")).getString("cmd"));
        // The push must carry a non-empty token, so it is sent with the session the login set up.
        assertTrue(push.token != null && !push.token.isEmpty());
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown.isShowing());

        // from 40 s left the countdown reloads today every 5 s; a reply closes it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After 20 s of looper time the countdown's reloads have run. The wait then needs the
        // dialog closed and exactly one more row.
        AppTestSupport.waitFor(() -> !countdown.isShowing() && records.getAdapter().getItemCount() == shown + 1);
        assertFalse(countdown.isShowing());
        assertEquals(shown + 1, records.getAdapter().getItemCount());
    }

    @Test
    public void aThresholdPickedIsSavedShownAndToldToTheWatch() {
        // The threshold loaded at setup reads 37.3℃.
        assertEquals("37.3℃", text(R.id.warn_temp_value));
        temperature.findViewById(R.id.warn_temp_value).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> degrees = wheels(picker.getWindow().getDecorView(), new ArrayList<>());
        // The first wheel holds whole degrees and the second tenths, so 38 and 5 give 38.5.
        degrees.get(0).setValue(38);
        degrees.get(1).setValue(5);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for both the shown value and the push means the save, the toast and the notice
        // to the watch have all happened before the calls are read.
        AppTestSupport.waitFor(() -> text(R.id.warn_temp_value).equals("38.5℃")
                && lastPush().contains("temp_warn_value_set"));
        StandInServer.Call set = AppTestSupport.server.lastCall("/watch/wanrtemperature/");
        assertEquals("w1001", set.params.get("guid"));
        assertEquals("38.5", set.params.get("temperature"));
        assertEquals(temperature.getString(R.string.temp_set_temperature_success), ShadowToast.getTextOfLatestToast());
        StandInServer.Call told = AppTestSupport.server.lastCall("/watch/PushCommonText");
        assertEquals("temp_warn_value_set", JSON.parseObject(told.params.get("text")).getString("cmd"));
    }
}
