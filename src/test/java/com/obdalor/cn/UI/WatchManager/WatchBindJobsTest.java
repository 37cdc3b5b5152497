package com.obdalor.cn.UI.WatchManager;

import static com.obdalor.cn.AppTestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.User.UserLoginActivity;
import com.obdalor.cn.UI.User.UserLoginAndRegisterTest;
import com.obdalor.cn.UI.WatchManager.preview.CameraManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Scan, bind code, bind, the watch's SIM number, power schedule after binding, the watch's QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WatchBindJobsTest {
    /**
     * The bind code the tests use for a watch not yet bound to the logged-in account.
     */
    static final String FREE_CODE = "862000000000002";
    /**
     * The account that s08 registers as a second parent.
     */
    static final String SECOND_PARENT = "13900000011";

    @Before
    public void logIn() {
        // login returns the intent the main screen is built from.
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        AppTestSupport.waitForReplies();    // what the main screen asks for at its start is answered before a test counts calls
    }

    /** Runs until the screen has opened its next screen; returns that intent. */
    static Intent next(Activity activity) {
        // peek leaves the intent in place until one exists; get then takes it, so a later call
        // sees the screen started after it.
        AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String shownMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        // Gives "" when the latest dialog has no dialog_message view, so the waitFor comparisons
        // have a string to compare.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void s01ACameraFrameWithTheWatchQrCodeChecksItAndOpensTheAdminBind() throws Exception {
        // The frame carrying the bind code makes the scanner check it with /watch/checkwatch and
        // open the bind with type 0 and the watch phone number.
        Intent bind = next(scan(FREE_CODE));
        assertEquals(WatchBindActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(FREE_CODE, bind.getStringExtra("INTENT_KEY_BIND_CODE"));
        assertEquals(0, bind.getIntExtra("INTENT_KEY_BIND_TYPE", -1));
        assertEquals("13900000002", bind.getStringExtra("INTENT_KEY_WATCH_PHONE"));
        assertEquals(FREE_CODE, AppTestSupport.server.lastCall("/watch/checkwatch").params.get("bindcode"));
    }

    /** The scanner opened, its camera showing a QR code of the text. */
    static CaptureActivity scan(String text) throws Exception {
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        // Called directly so the scanner sets up its camera the way a surface callback would.
        scan.surfaceCreated(preview.getHolder());
        // The camera is a field of CameraManager, read by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(scan), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at the preview size the camera reports, so its byte length matches
        // what the scanner expects.
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        return scan;
    }

    @Test
    public void s02AScannedWebAddressIsRefusedWithoutARequest() {
        int calls = AppTestSupport.server.calls().size();
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // Fed straight to handleDecode, a web address brings up the wrong-code dialog; closing
        // that dialog finishes the scanner, and the unchanged call count shows no request went
        // out.
        scan.handleDecode(new com.google.zxing.Result("http://example.com/x", null, null, BarcodeFormat.QR_CODE), null);
        assertEquals(scan.getString(R.string.please_scan_right_qr_code), shownMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_negative).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(calls, AppTestSupport.server.calls().size());
    }

    @Test
    public void s04SkipThenABindCodeOrAShortCodeOpensTheBind() {
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // Skip leaves the camera and starts the code screen, built here from the recorded intent.
        scan.findViewById(R.id.tv_skip).performClick();
        WatchBindCodeActivity code = Robolectric.buildActivity(WatchBindCodeActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        ((EditText) code.findViewById(R.id.input)).setText(FREE_CODE);
        code.findViewById(R.id.action).performClick();
        // A full bind code is passed straight on as the bind code.
        assertEquals(FREE_CODE, next(code).getStringExtra("INTENT_KEY_BIND_CODE"));

        // bind_type 1, as the sound-wave page sends it: the short code is looked up first
        Intent shortCode = new Intent(app(), WatchBindCodeActivity.class).putExtra("bind_type", 1);
        code = Robolectric.buildActivity(WatchBindCodeActivity.class, shortCode).setup().get();
        ((EditText) code.findViewById(R.id.short_code_input)).setText("246810");
        code.findViewById(R.id.action).performClick();
        // The short code is first sent to /user/getGuid_by_ShortCode.gz, and the bind code from
        // that reply is what reaches the bind screen.
        Intent bind = next(code);
        assertEquals(WatchBindActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(FREE_CODE, bind.getStringExtra("INTENT_KEY_BIND_CODE"));
        assertEquals("246810", AppTestSupport.server.lastCall("/user/getGuid_by_ShortCode.gz").params.get("shortcode"));
    }

    @Test
    public void s03AnEmptyUnknownOrOwnCodeIsRefusedWithItsMessage() {
        // With bind_type 0 and nothing typed, the code screen refuses locally, before any request.
        Intent skip = new Intent(app(), WatchBindCodeActivity.class).putExtra("bind_type", 0);
        WatchBindCodeActivity code = Robolectric.buildActivity(WatchBindCodeActivity.class, skip).setup().get();
        int calls = AppTestSupport.server.calls().size();
        code.findViewById(R.id.action).performClick();
        assertEquals(code.getString(R.string.empty_bind_code_le), shownMessage());
        assertEquals(calls, AppTestSupport.server.calls().size());

        // An unknown code and the code of the watch this account already has; each is answered
        // only after a server reply, with its own message.
        String[][] cases = {{"999", code.getString(R.string.bind_code_not_exist)},
                {"862000000000001", code.getString(R.string.current_watch_bind)}};
        for (String[] c : cases) {
            ((EditText) code.findViewById(R.id.input)).setText(c[0]);
            code.findViewById(R.id.action).performClick();
            // Waits because the message follows the reply, not the click.
            AppTestSupport.waitFor(() -> c[1].equals(shownMessage()));
            assertEquals(c[1], shownMessage());
        }
        // Neither refused code started another screen.
        assertNull(shadowOf(code).getNextStartedActivity());
    }

    /** The intent the scan and the code screens send for a free watch. */
    static Intent bindIntent() {
        // The same extras s01 checks on the intent a scan produces, so bind tests can skip the
        // scanner.
        return new Intent(app(), WatchBindActivity.class).putExtra("INTENT_KEY_BIND_CODE", FREE_CODE)
                .putExtra("INTENT_KEY_WATCH_PHONE", "13900000002").putExtra("INTENT_KEY_BIND_TYPE", 0);
    }

    @Test
    public void s05BindingAFreeWatchWithARelationBindsItAndOpensThePowerSchedule() {
        WatchBindActivity bind = Robolectric.buildActivity(WatchBindActivity.class, bindIntent()).setup().get();
        int calls = AppTestSupport.server.calls().size();
        // Binding without a relation is refused with a message and no request.
        bind.findViewById(R.id.tv_bind).performClick();
        assertEquals(bind.getString(R.string.please_select_relation), shownMessage());
        assertEquals(calls, AppTestSupport.server.calls().size());

        bind.findViewById(R.id.ll_bind_relation).performClick();
        Intent pick = shadowOf(bind).getNextStartedActivity();
        // The relation picker is not run; its result is handed to the bind screen by hand.
        shadowOf(bind).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("INTENT_KEY_BIND_RELATION", "Dad"));
        bind.findViewById(R.id.tv_bind).performClick();

        Intent after = next(bind);
        assertEquals(SetTimeSwitchAfterBindActivity.class.getName(), after.getComponent().getClassName());
        StandInServer.Call call = AppTestSupport.server.lastCall("/watch/watchbind");
        assertEquals(FREE_CODE, call.params.get("bindcode"));
        assertEquals("Dad", call.params.get("relation"));
        // The nickname "My child" is sent although nothing was typed for it.
        assertEquals("My child", call.params.get("nickname"));
        // After the bind reply the newly bound watch becomes the current watch.
        assertEquals("w1002", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
    }

    @Test
    public void s06TheWatchNumberIsCheckedAndHandedBackToTheBindScreen() {
        WatchBindActivity bind = Robolectric.buildActivity(WatchBindActivity.class, bindIntent()).setup().get();
        // The phone row starts WatchPhoneActivity, whose field opens with the number the bind
        // screen was given.
        bind.findViewById(R.id.ll_watch_phone).performClick();
        Intent ask = shadowOf(bind).getNextStartedActivity();
        WatchPhoneActivity phone = Robolectric.buildActivity(WatchPhoneActivity.class, ask).setup().get();
        EditText input = phone.findViewById(R.id.phone_input);
        assertEquals("13900000002", input.getText().toString());
        // A one-digit number is refused with error_mobile and the screen stays open.
        input.setText("1");
        phone.findViewById(R.id.action_image).performClick();
        assertEquals(phone.getString(R.string.error_mobile), shownMessage());
        assertTrue(!phone.isFinishing());

        // A number with a country code is accepted, and the screen finishes with a result.
        input.setText("+8613911112222");
        phone.findViewById(R.id.action_image).performClick();
        assertTrue(phone.isFinishing());
        // That result code and intent are handed back to the bind screen by hand, which then shows
        // the new number.
        shadowOf(bind).receiveResult(ask, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
        assertEquals("+8613911112222", ((TextView) bind.findViewById(R.id.tv_bind_phone)).getText().toString());
    }

    @Test
    public void s07ThePowerScheduleIsSavedAndTheChildProfileOpens() {
        WatchInfo current = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        Intent afterBind = new Intent(app(), SetTimeSwitchAfterBindActivity.class).putExtra("INTENT_KEY_WATCH_INFO", current);
        SetTimeSwitchAfterBindActivity set = Robolectric.buildActivity(SetTimeSwitchAfterBindActivity.class, afterBind).setup().get();
        set.findViewById(R.id.ll_off_time).performClick();
        Intent pick = shadowOf(set).getNextStartedActivity();
        // 79200 seconds is 22 × 3600, an off time of 22:00.
        shadowOf(set).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("INTENT_KEY_TIMING_SWITCH_TIME", 79200L));
        // After this tap the saved request carries onenable 0, while the chosen off time leaves
        // offenable 1.
        set.findViewById(R.id.iv_on_switch).performClick();
        set.findViewById(R.id.next_step).performClick();

        Intent info = next(set);
        assertEquals(WatchInfoActivity.class.getName(), info.getComponent().getClassName());
        // The profile is told to return to the main screen when done.
        assertTrue(info.getBooleanExtra("INTENT_KEY_IS_BACK_MAIN_ACTIVITY", false));
        StandInServer.Call call = AppTestSupport.server.lastCall("/watch/timingswitch");
        assertEquals(current.getId(), call.params.get("watchid"));
        assertEquals("0", call.params.get("onenable"));
        assertEquals("1", call.params.get("offenable"));
        // Only the time of day is compared, taken modulo 86400 seconds: a value of 86400·n + 79200
        // still gives 79200.
        assertEquals(79200, Long.parseLong(call.params.get("offtime")) % 86400);
    }

    @Test
    public void s08TheQrCodeTheWatchScreenShowsBindsThatWatchForASecondParent() throws Exception {
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        // The admin's token is kept now, because the login below replaces the user info with the
        // second parent's.
        String admin = AppManager.getInstance().getUserModel().getUserInfo().getToken();
        WatchQrCodeActivity shown = Robolectric.buildActivity(WatchQrCodeActivity.class).setup().get();
        Bitmap qr = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        // The QR bitmap's ARGB pixels go into zxing's RGBLuminanceSource for decoding.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The watch screen's QR code holds the watch id, not a bind code.
        assertEquals(watchId, code);

        // A second parent registers and logs in on this phone, scans the code and asks the admin as Dad.
        UserLoginAndRegisterTest.register(SECOND_PARENT, "two12345");
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // The login fields are filled by their view ids.
        UserLoginAndRegisterTest.type(login, 2131296498, SECOND_PARENT);
        UserLoginAndRegisterTest.type(login, 2131296497, "two12345");
        // The login handler is called directly with no view.
        login.onClickBtnLogin(null);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        Intent bind = next(scan(code));
        // A scanned watch id gives bind type 1: a request to the admin instead of a direct bind.
        assertEquals(1, bind.getIntExtra("INTENT_KEY_BIND_TYPE", -1));
        WatchBindActivity ask = Robolectric.buildActivity(WatchBindActivity.class, bind).setup().get();
        ask.findViewById(R.id.ll_bind_relation).performClick();
        shadowOf(ask).receiveResult(shadowOf(ask).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("INTENT_KEY_BIND_RELATION", "Dad"));
        ask.findViewById(R.id.tv_bind).performClick();
        // The dialog follows the server reply, so the test waits for the masked number to appear
        // in it.
        AppTestSupport.waitFor(() -> shownMessage().contains("138****0001"));
        assertTrue(shownMessage(), shownMessage().contains("138****0001"));

        // The admin accepts: the watch is the second parent's too.
        JSONArray requests = post("/watch/bindrequest", admin).getJSONArray("list");
        post("/watch/bindresponse", admin, "requestid", requests.getJSONObject(requests.size() - 1).getString("requestid"), "operatetype", "1");
        // The token is now the second parent's, since they are the one logged in.
        String second = AppManager.getInstance().getUserModel().getUserInfo().getToken();
        assertEquals(watchId, post("/watch/getwatchlist", second).getJSONArray("list").getJSONObject(0).getString("watchid"));
        post("/watch/unbind", second, "watchid", watchId, "type", "1");   // the watch as the other tests expect it
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A grey-scale (YUV luminance) camera frame showing the text as a QR code. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is drawn at the frame's shorter side so it fits both ways: a 640×480 preview
        // gives a 480×480 code.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
        // Luminance comes first, width·height bytes, then half as many chroma bytes: 640×480 gives
        // 307200 + 153600 = 460800, and the chroma part stays zero.
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A set module is written as 0 (black), anything else as 255 (white), so the strip
                // past the code's width is a white margin.
                yuv[y * width + x] = (byte) (x < code.getWidth() && y < code.getHeight() && code.get(x, y) ? 0 : 255);
            }
        }
        return yuv;
    }
}
