package com.obdalor.cn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.User.UserLoginActivity;
import com.obdalor.cn.productmanager.ProductHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestDispatcher;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import standin.StandInServer;

/**
 * What tests of the app's jobs share. A test class runs with
 * {@code @Config(application = AppTestSupport.AgreedApplication.class)}: the app starts as it does
 * for a user who has agreed to the privacy policy, its cloud the stand-in server on a free
 * loopback port (through the setting watch.server). {@link #login()} logs the demo account in
 * through the login screen.
 */
public final class AppTestSupport {
    public static final String PHONE = "13800000001";
    public static final String PASSWORD = "abc12345";

    /** The stand-in cloud, shared by the tests of one run. */
    public static StandInServer server;

    private AppTestSupport() {
    }

    /** The app's own Application, started with the privacy flag already stored. */
    public static class AgreedApplication extends WatchApplication {
        @Override
        public void onCreate() {
            serve();
            PrefsHelper.init(this);
            PrefsHelper.putBoolean("KEY_POLICY_AGREED", true);
            super.onCreate();
            // A reply still on its way when the last test ended was dropped with its main queue; its
            // request would stay in flight for good and hold back every later identical one.
            pendingRequests().clear();
        }
    }

    /** Starts the stand-in cloud and points the app at it, one server for the whole run: the push client keeps the address it was first given. */
    public static void serve() {
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("watch.server", server.url());
        }
    }

    /** Logs the demo account in on the login screen; returns the intent that opens MainActivity. */
    public static Intent login() {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) login.findViewById(2131296498)).setText(PHONE);
        ((EditText) login.findViewById(2131296497)).setText(PASSWORD);
        login.onClickBtnLogin(null);
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertTrue("login did not open MainActivity",
                next != null && MainActivity.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** How many calls on the path (its case aside) the stand-in cloud has had. */
    public static int calls(String path) {
        return (int) server.calls().stream().filter(c -> c.path.equalsIgnoreCase(path)).count();
    }

    /** A form POST to the stand-in cloud as a phone sends it; its JSON reply. */
    public static JSONObject post(String path, String token, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) http.setRequestProperty("token", token);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JSON.parseObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Another parent logged in over HTTP as that parent's phone would, registered first if the cloud doesn't know the phone: the reply's userinfo. */
    public static JSONObject otherParent(String phone, String name) throws Exception {
        JSONObject login = post("/user/login", null, "phone", phone, "pwd", "pw");
        if (login.getIntValue("result") != 10000) {
            post("/user/getmsmcode", null, "phone", phone);
            post("/user/regist", null, "phone", phone, "pwd", "pw", "username", name,
                    "smscode", server.lastSmsCode(phone));
            login = post("/user/login", null, "phone", phone, "pwd", "pw");
        }
        return login.getJSONObject("userinfo");
    }

    /**
     * The product list and product configs loaded as the launcher loads them behind its gate (which
     * refuses here), then {@link #login()}; returns its intent once both are in.
     */
    public static Intent loginWithProducts() {
        ProductHelper.getInstance().fetchProductList(null);
        AppManager.getInstance().getExtraModel().prefetchAllConfigs(RuntimeEnvironment.getApplication());
        Intent toMain = login();
        waitFor(() -> !ProductHelper.getInstance().getProductModels().isEmpty()
                && new File(RuntimeEnvironment.getApplication().getFilesDir(), "cydetra_D1").exists());
        return toMain;
    }

    /**
     * Runs the main looper until the condition holds (replies come on other threads), 30 s at most.
     * With frames paused, a frame waiting to be drawn holds back the main queue (replies too) until
     * the clock moves: then the clock moves a frame each round.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (ShadowChoreographer.isPaused()) {
                shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            } else {
                idle();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        idle();
    }

    /**
     * Runs the main looper until no request of the app waits for its reply and its listeners have run;
     * with frames paused, a frame first and last, so that what a frame held back is sent and handled.
     */
    public static void waitForReplies() {
        if (ShadowChoreographer.isPaused()) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        waitFor(() -> pendingRequests().isEmpty());
        if (ShadowChoreographer.isPaused()) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    private static List<?> pendingRequests() {
        try {
            Field pending = RequestDispatcher.class.getDeclaredField("pendingRequests");
            pending.setAccessible(true);
            return (List<?>) pending.get(AppManager.getInstance().getRequestManager());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
