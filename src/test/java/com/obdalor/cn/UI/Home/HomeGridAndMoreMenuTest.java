/*
 * Exercises the home screen against AppTestSupport's server and the watches it serves: grid tiles
 * per product, the banner, tab 1's child page, the More menu rows, calling the watch, and menu
 * actions that send requests. openMain logs in with products loaded, pauses frames and sets up
 * MainActivity, keeping the controller in a static field so a test can save its state or hand it a
 * new intent. Tests then tap views and read the next started intent through opened or next, or
 * confirm the latest dialog and wait for a recorded request. The watch list and current watch live
 * in the AppManager singleton, so tests that bind other watches or switch the current one put the
 * demo watch w1001 back afterwards.
 */
package com.obdalor.cn.UI.Home;

import static com.obdalor.cn.AppTestSupport.idle;
import static com.obdalor.cn.AppTestSupport.server;
import static com.obdalor.cn.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Album.AlbumActivity;
import com.obdalor.cn.UI.JCCall.ExtVideoActivity;
import com.obdalor.cn.UI.Msg.MsgNotificationActivity;
import com.obdalor.cn.UI.Temperature.TemperatureActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.SetWifiActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.WatchQuickSwitchActivity;
import com.obdalor.cn.UI.WatchManager.AboutWatchActivity;
import com.obdalor.cn.UI.WatchManager.CallChargeManagerActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Home grid (the demo watch; Max's and Tom's without album), tab 1, "More" menu, call the watch, set its number, Alipay reset, unbind (demo watch, product D1), call charges (w1004), temperature (w1005). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class HomeGridAndMoreMenuTest {

    /**
     * Holds the controller from the latest openMain call; every call overwrites it, and the
     * rotation and new-intent tests use it.
     */
    private static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /** As the launcher does behind its gate (product list, product configs), login, then the main screen; frames paused. */
    public static MainActivity openMain() {
        Intent toMain = AppTestSupport.loginWithProducts();
        // Frames are paused before the activity is built, so layout happens only where a test does
        // it by hand, as tapMenu and the call-chooser test do.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        MainActivity main = controller.get();
        // Running the main looper for 100 ms lets the work posted during setup run before a test
        // looks up fragments or views.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        return main;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        // Only top-level fragments are searched, not child fragments; the first instance of the
        // class wins, and a missing one fails the test.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError(type.getSimpleName() + " not in the pager");
    }

    /** The demo watch as the watch list holds it (getCurrentWatchInfo hands out copies). */
    private static WatchInfo demoWatch() {
        // Searched by id so the object returned is the one the list holds, and setters called on
        // it change what the home screen reads.
        for (WatchInfo w : AppManager.getInstance().getWatchManagerModel().getWatchList()) {
            if (w.getId().equals("w1001")) return w;
        }
        throw new AssertionError("w1001 not in the watch list");
    }

    private static Intent next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    private static String opened(MainActivity main) {
        Intent intent = next(main);
        // Returns the class name of the last started activity, or null when nothing was started,
        // so comparing it to an expected name fails as a plain assertion.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Selects tab 3 as its tab does, lays the menu out and taps the row with that title. */
    public static void tapMenu(MainActivity main, int title) {
        ((TabLayout) main.findViewById(R.id.tab_layout_native)).getTabAt(3).select();
        // Idling lets the tab switch and its fragment work run before the list is read.
        idle();
        RecyclerView list = tab(main, HomeFragment3.class).getView().findViewById(R.id.list);
        // The list is given an exact 480 by 5000 size so every menu row becomes a child view; with
        // a shorter height, rows past the bottom would not be children and the search would miss
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        // Rows are matched by their shown text against the string resource, so the match follows
        // the resource's current wording.
        String text = main.getString(title);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.item_text_text);
            // Rows without an item_text_text view are skipped rather than failing the search.
            if (t != null && text.contentEquals(t.getText())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + text);
    }

    private static boolean shown(View root, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void confirm() {
        // Taps the positive button of whichever dialog was shown last, then idles so the work the
        // button starts gets going.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
        idle();
    }

    @Test
    public void theGridShowsTheDemoWatchsTilesAndTheirTapsOpenTheirScreens() {
        MainActivity main = openMain();
        View grid = tab(main, HomeFragment.class).getView();
        // D1: album and video chat, study, usage statistics; no Turing page, no robot.
        assertTrue(shown(grid, R.id.home_ll_album));
        assertTrue(shown(grid, R.id.home_ll_video));
        assertTrue(shown(grid, R.id.home_ll_learn));
        assertTrue(shown(grid, R.id.home_ll_contacts));
        assertTrue(shown(grid, R.id.home_ll_call));
        assertTrue(shown(grid, R.id.home_ll_single_listen));
        assertFalse(shown(grid, R.id.home_ll_stat));
        assertFalse(shown(grid, R.id.home_rl_msg));
        assertFalse(shown(grid, R.id.home_ll_schedule));
        assertFalse(shown(grid, R.id.home_ll_turing));
        assertFalse(shown(grid, R.id.home_ll_robot));
        assertFalse(shown(grid, R.id.home_ll_temperature));

        // Each tap starts an activity, and opened consumes that intent, so the next check sees
        // only what the next tap started.
        grid.findViewById(R.id.home_ll_album).performClick();
        assertEquals(AlbumActivity.class.getName(), opened(main));
        grid.findViewById(R.id.home_ll_video).performClick();
        assertEquals(ExtVideoActivity.class.getName(), opened(main));

        // the banner's second card opens the statistics (D1 has them)
        tapBannersSecondCard(grid);
        assertEquals(com.obdalor.cn.UI.Stat.StatActivity.class.getName(), opened(main));
    }

    /** A fling to the left shows the banner's second card, then a tap on it. */
    private static void tapBannersSecondCard(View grid) {
        // Six events 10 ms apart, each row giving an action and an x position at y 20: down at
        // 600, moves to 400 and 200, and up at 100 make a leftward drag; then a down and up at 300
        // make the tap.
        long t = android.os.SystemClock.uptimeMillis();
        for (float[] e : new float[][] {{0, 600}, {2, 400}, {2, 200}, {1, 100}, {0, 300}, {1, 300}}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(t, t += 10, (int) e[0], e[1], 20, 0);
            grid.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void aWatchWithoutAlbumShowsItsStatisticsOrMessagesTile() {
        MainActivity main = openMain();
        View grid = tab(main, HomeFragment.class).getView();
        WatchListManager watches = AppManager.getInstance().getWatchManagerModel();
        // Max's T1 has usage statistics and no album
        watches.bindWatch(new LongTimeoutRequest(), "862000000000003", "", "Max", "Dad");
        // waitFor polls until the bind reply has switched the current watch.
        waitFor(() -> "w1003".equals(watches.getCurrentWatchId()));
        assertFalse(shown(grid, R.id.home_ll_album));
        assertFalse(shown(grid, R.id.home_rl_msg));
        grid.findViewById(R.id.home_ll_stat).performClick();
        assertEquals(com.obdalor.cn.UI.Stat.StatActivity.class.getName(), opened(main));

        // Tom's HBX has neither: the Messages tile, and the banner's second card opens quick switches
        watches.bindWatch(new LongTimeoutRequest(), "862000000000002", "", "Tom", "Dad");
        waitFor(() -> "w1002".equals(watches.getCurrentWatchId()));
        assertFalse(shown(grid, R.id.home_ll_stat));
        grid.findViewById(R.id.home_rl_msg).performClick();
        assertEquals(MsgNotificationActivity.class.getName(), opened(main));
        tapBannersSecondCard(grid);
        assertEquals(WatchQuickSwitchActivity.class.getName(), opened(main));
        for (String watch : new String[] {"w1002", "w1003"}) {     // free again for the other tests (the unbind test binds Tom)
            // Unbinds with the same type and user id that the menu's unbind is asserted to send,
            // and waits until each watch has left the list, so no later test sees it bound.
            watches.unbindWatch(new LongTimeoutRequest(), watch, 1, "u1001");
            waitFor(() -> watches.findWatchById(watch) == null);
        }
    }

    @Test
    public void tab1ShowsTheLocationPageForAProductWithoutTuringAlsoOnceTurned() {
        MainActivity main = openMain();
        HomeFragment4 container = tab(main, HomeFragment4.class);
        // For the demo watch's product, tab 1's container must hold exactly one child, the
        // location page.
        assertEquals(1, container.getChildFragmentManager().getFragments().size());
        assertTrue(container.getChildFragmentManager().getFragments().get(0) instanceof HomeFragment2);
        android.os.Bundle state = new android.os.Bundle(); // the phone turned
        // The activity's state is saved and the activity is torn down, then a new MainActivity is
        // set up from the same intent and bundle, as after a rotation; the container must still
        // hold one child, not a restored copy beside a new one.
        controller.saveInstanceState(state).pause().stop().destroy();
        container = tab(Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get(), HomeFragment4.class);
        assertEquals(1, container.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void theMoreMenuOpensItsScreens() {
        MainActivity main = openMain();
        tapMenu(main, R.string.fragment_setting_about_watch);
        assertEquals(AboutWatchActivity.class.getName(), opened(main));
        tapMenu(main, R.string.fragment_setting_set_wifi);
        assertEquals(SetWifiActivity.class.getName(), opened(main));

        // the watch details' "more settings" comes back to this tab
        ((TabLayout) main.findViewById(R.id.tab_layout_native)).getTabAt(0).select();
        AboutWatchActivity about = Robolectric.buildActivity(AboutWatchActivity.class).setup().get();
        about.onClickLlMoreSetting(null);
        // newIntent hands the details screen's started intent to the existing main activity, whose
        // pager must then move to page 3.
        controller.newIntent(shadowOf(about).getNextStartedActivity());
        assertEquals(3, ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void theCallTileOffersTheWatchsNumbersAndDialsTheOneChosen() {
        MainActivity main = openMain();
        // The permission is granted before the tap, so the tap shows the number chooser instead of
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tab(main, HomeFragment.class).getView().findViewById(R.id.home_ll_call).performClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof CallChooserDialog);
        // The chooser's list is laid out by hand because frames are paused; the demo watch gives
        // two rows, and the second one dials the number asserted below.
        RecyclerView numbers = chooser.findViewById(R.id.call_tips_rv);
        numbers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        numbers.layout(0, 0, 480, 800);
        assertEquals(2, numbers.getChildCount());
        numbers.getChildAt(1).performClick();
        Intent call = next(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:661", call.getDataString());
    }

    @Test
    public void withoutThePermissionTheCallWaitsForItsGrant() {
        MainActivity main = openMain();
        // The short number is emptied on the object the list holds; once the call is allowed, the
        // dial uses the number asserted below.
        demoWatch().setShortPhoneNum("");
        tab(main, HomeFragment.class).getView().findViewById(R.id.home_ll_call).performClick();
        idle();
        // Without the grant, Robolectric records the permission request as a started intent with
        // the request-permissions action.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, next(main).getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant result is delivered by hand with the request code the activity uses, after
        // which the waiting call is placed.
        main.onRequestPermissionsResult(205, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = next(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());
    }

    @Test
    public void aWatchWithoutNumbersAsksToSetItsNumber() {
        MainActivity main = openMain();
        // With both numbers emptied, the tap asks for the watch number instead of calling, and
        // confirming sends the phone update for w1001.
        demoWatch().setWatchPhone("");
        demoWatch().setShortPhoneNum("");
        tab(main, HomeFragment.class).getView().findViewById(R.id.home_ll_call).performClick();
        idle();
        assertEquals(main.getString(R.string.tip_set_watch_phone_num),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        confirm();
        waitFor(() -> server.lastCall("/watch/UpdateWatchPhone") != null);
        assertEquals("w1001", server.lastCall("/watch/UpdateWatchPhone").params.get("watchid"));
    }

    @Test
    public void resettingTheAlipayPasswordPushesTheCommandToTheWatch() {
        MainActivity main = openMain();
        // The confirm dialog must show the reset alert text before anything is sent.
        tapMenu(main, R.string.fragment_setting_reset_alipay_title);
        assertEquals(main.getString(R.string.RESET_ALIPAY_ALERT),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        confirm();
        waitFor(() -> server.lastCall("/watch/PushCommonText") != null);
        StandInServer.Call push = server.lastCall("/watch/PushCommonText");
        assertEquals("w1001", push.params.get("watchid"));
        // The pushed text must contain the reset command as a JSON field; on failure the assertion
        // message shows the actual text.
        assertTrue(push.params.get("text"), push.params.get("text").contains("\"cmd\":\"resetAlipayPwd\""));
        // The push carries the logged-in user's token.
        assertEquals(AppManager.getInstance().getUserModel().getUserInfo().getToken(), push.token);
    }

    @Test
    public void c16o1TheCallChargeWatchHasItsMenuRowAndTheTemperatureWatchItsTile() {
        MainActivity main = openMain();
        // Only the current id changes here, so the next tapMenu shows the rows for w1004,
        // including its call-charge row.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w1004");   // as the watch menu picks it
        tapMenu(main, R.string.fragment_setting_call_charge);
        Intent charge = next(main);
        assertEquals(CallChargeManagerActivity.class.getName(), charge.getComponent().getClassName());
        // The call-charge screen receives the watch's IMSI as an extra.
        assertEquals("460001234567804", charge.getStringExtra("imsi"));

        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w1005");
        View grid = tab(main, HomeFragment.class).getView();
        assertTrue(shown(grid, R.id.home_ll_temperature));
        grid.findViewById(R.id.home_ll_temperature).performClick();
        assertEquals(TemperatureActivity.class.getName(), opened(main));
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w1001");   // the one the other tests read
        assertFalse(shown(grid, R.id.home_ll_temperature));   // D1 has study and no thermometer
        assertTrue(shown(grid, R.id.home_ll_class_time));
    }

    @Test
    public void unbindFromTheMoreMenuTakesTheUserOffTheCurrentWatch() {
        MainActivity main = openMain();
        // The free watch w1002 is bound (and so made current) first, so the demo watch stays bound.
        AppManager.getInstance().getWatchManagerModel().bindWatch(new LongTimeoutRequest(), "862000000000002", "", "Tom", "Dad");
        waitFor(() -> "w1002".equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId()));
        // Unbind acts on the current watch, which is now w1002.
        tapMenu(main, R.string.fragment_setting_unbind);
        confirm();
        // Waits until w1002 has left the list, then checks the unbind request's fields and the
        // finish dialog.
        waitFor(() -> AppManager.getInstance().getWatchManagerModel().findWatchById("w1002") == null);
        StandInServer.Call unbind = server.lastCall("/watch/unbind");
        assertEquals("w1002", unbind.params.get("watchid"));
        assertEquals("1", unbind.params.get("type"));
        assertEquals("u1001", unbind.params.get("userid"));
        assertEquals(main.getString(R.string.SF_FINISH_UNBIND_REMIND_MESSAGE),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
    }
}
