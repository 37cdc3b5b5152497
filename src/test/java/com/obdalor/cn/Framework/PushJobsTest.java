package com.obdalor.cn.Framework;

import static com.obdalor.cn.AppTestSupport.server;
import static com.obdalor.cn.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** Push messages, the device id, a notification's screen, forced logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushJobsTest.OnWifi.class)
public class PushJobsTest {

    /** The app started on Wi-Fi, so the push client opens its socket to the stand-in push cloud. */
    public static class OnWifi extends AppTestSupport.AgreedApplication {
        @Override
        public void onCreate() {
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            shadowOf(getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
            super.onCreate();
        }
    }

    /** The device id the push client bound, once the app has registered it with the server. */
    private static String registeredDid() {
        waitFor(() -> server.lastCall("/user/updatedid") != null && !server.push().devices().isEmpty());
        return server.lastCall("/user/updatedid").params.get("did");
    }

    @Test
    public void theBoundDeviceIdIsStoredAndRegistered() throws Exception {
        String did = registeredDid();
        assertTrue(server.push().devices().contains(did));
        assertEquals(did, PrefsHelper.getString("did", ""));
    }

    @Test
    public void aBindPushCountsForTheHomeDotAndRefreshesTheWatches() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup().get();
        String did = registeredDid();
        int lists = server.calls().size();
        server.push().sendMessage(did, "b1", "{\"cmd\":\"bind\",\"optype\":2,\"userid\":\"u1001\"}");
        waitFor(() -> AppManager.getInstance().getSharedDataModel().getBindStateChangedCount() == 1
                && server.calls().size() > lists && server.lastCall("/watch/getwatchlist") != null);
        assertEquals(1, AppManager.getInstance().getSharedDataModel().getBindStateChangedCount());
        assertEquals(main.getString(R.string.result_bind_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedChatNotificationOpensTheGroupOverTheMainScreen() throws Exception {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        Intent tap = new Intent(RuntimeEnvironment.getApplication(),
                com.obsalin.watch2.Iflytek.Framework.NotificationActionReceiver.class); // as XPushReceiver builds it
        tap.putExtra("content", "{\"cmd\":\"msg\",\"groupid\":\"g1\",\"alert\":\"Hi\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(tap);
        AppTestSupport.idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.obdalor.cn.UI.Chat.ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("g1", opened.getStringExtra("INTENT_KEY_GROUP_ID"));
    }

    @Test
    public void aKickedPushShowsTheLogoutDialogAndOkOpensTheLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup().get();
        String did = registeredDid();
        server.push().sendMessage(did, "k1", "{\"cmd\":\"kicked\",\"userid\":\"u1001\"}");
        waitFor(() -> kickedDialog() != null);
        Dialog dialog = kickedDialog();
        assertNotNull(dialog);

        dialog.findViewById(R.id.dialog_btn_negative).performClick();
        assertEquals("", AppManager.getInstance().getUserModel().getUserInfo().getToken());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    private static Dialog kickedDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : d.findViewById(R.id.dialog_message);
        return message != null && message.getText().toString().endsWith("[10002]") ? d : null;
    }
}
