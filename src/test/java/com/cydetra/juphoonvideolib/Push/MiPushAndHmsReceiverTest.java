/*
 * Sends the push broadcasts the app listens for and checks which screen they open and what call
 * content rides along. A MiPush or HMS message whose content is the CALL JSON opens the main
 * screen carrying its caller; non-JSON content still opens it, but without content. An HMS
 * registration stores its token on the call holder.
 */
package com.cydetra.juphoonvideolib.Push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cydetra.juphoonvideolib.JCWrapper.JCClientHolder;
import com.obdalor.cn.AppTestSupport;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A MiPush call message and an HMS token and message, as their broadcasts bring them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class MiPushAndHmsReceiverTest {

    /**
     * A call payload; its caller field is what the assertions read back.
     */
    private static final String CALL = "{\"callid\":\"c1\",\"caller\":\"w1002\",\"calltype\":\"video\"}";

    /**
     * Takes the next started activity, so each call consumes one. That activity must be the main
     * screen, and the returned content is null when none was attached.
     */
    private static PushContent openedMainWithContent(Application app) {
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.obdalor.cn.UI.Home.MainActivity", opened.getComponent().getClassName());
        return opened.getParcelableExtra("key_push_content");
    }

    @Test
    public void aMiPushCallMessageOpensTheMainScreenWithTheCall() {
        Application app = RuntimeEnvironment.getApplication();
        MiPushMessage message = new MiPushMessage();
        message.setContent(CALL);
        // Targets the app's own package and carries the message under the extra key message.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("message", message));
        // Delivers the queued broadcast before checking.
        AppTestSupport.idle();
        assertEquals("w1002", openedMainWithContent(app).getCaller());
    }

    @Test
    public void aPushWhoseContentIsNotJsonOpensTheMainScreenWithoutACall() {
        Application app = RuntimeEnvironment.getApplication();
        MiPushMessage message = new MiPushMessage();
        message.setContent("hello");
        Intent miPush = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("message", message);
        app.sendBroadcast(miPush);
        AppTestSupport.idle();
        assertNull(openedMainWithContent(app));
        // The same message marked as clicked also opens the main screen without content.
        app.sendBroadcast(new Intent(miPush).putExtra("clicked", true));
        AppTestSupport.idle();
        assertNull(openedMainWithContent(app));

        // An HMS message carries its payload as bytes under pushMsg.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("pushMsg", "hello".getBytes()));
        AppTestSupport.idle();
        assertNull(openedMainWithContent(app));
    }

    @Test
    public void anHmsTokenIsKeptForTheCallsAndAMessageOpensTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        JCClientHolder.getInstance().init(app);
        // The holder is initialised and marked logged in before the registration broadcast, as the
        // token assertion expects.
        JCClientHolder.getInstance().onLogin(true, 0);
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("device_token", "hms-token-1"));
        AppTestSupport.idle();
        assertEquals("hms-token-1", JCClientHolder.getInstance().getPushToken());

        app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("pushMsg", CALL.getBytes()));
        AppTestSupport.idle();
        assertEquals("w1002", openedMainWithContent(app).getCaller());
        JCClientHolder.getInstance().onLogout(0); // the holder outlives this test
        // Clears the token as well, so a later test starts without one.
        JCClientHolder.getInstance().setPushToken(null);
    }
}
