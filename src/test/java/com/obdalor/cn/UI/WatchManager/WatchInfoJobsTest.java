/*
 * Robolectric tests of the watch's About screen, its QR code and the child profile, checked
 * against the values the server returns for the current watch and the requests the edits send.
 * Editors are built by hand from the intent the profile records, and their result is handed back
 * with receiveResult, since Robolectric only records a started activity. The s-numbered tests run
 * in name order; the last test clears the birthday on the server, so it is named to follow them.
 */
package com.obdalor.cn.UI.WatchManager;

import static com.obdalor.cn.UI.WatchManager.WatchBindJobsTest.shownMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.WheelView.WheelView;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.ModifyBirthActivity;
import com.obdalor.cn.UI.Shared.ModifyHeadImageActivity;
import com.obdalor.cn.UI.Shared.ModifyHeightActivity;
import com.obdalor.cn.UI.Shared.ModifyNicknameActivity;
import com.obdalor.cn.UI.Shared.ModifySexActivity;
import com.obdalor.cn.UI.Shared.ModifyWeightActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** About the watch, its QR code, the child profile, each field of it, the watch's numbers (in name order: the edits come last). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WatchInfoJobsTest {
    @Before
    public void logIn() {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        // Runs the main screen's start-up work before a test counts or reads anything.
        AppTestSupport.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the started intent, so each call sees only the screen its own click opened.
     */
    private static String opened(Activity activity, int clicked) {
        activity.findViewById(clicked).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void s01AboutTheWatchShowsItAndLeadsToItsScreens() {
        AboutWatchActivity about = Robolectric.buildActivity(AboutWatchActivity.class).setup().get();
        assertEquals("w1001", text(about, R.id.watch_id));
        assertEquals("Lily", text(about, R.id.tv_watch_name));
        assertEquals("13900000001", text(about, R.id.watch_sim));
        assertEquals("D1_V1.2.0", text(about, R.id.tv_firm_ware_version));
        assertEquals(WatchQrCodeActivity.class.getName(), opened(about, R.id.ll_watch_bind_code));
        assertEquals(WatchBindAndUnbindActivity.class.getName(), opened(about, R.id.ll_bind_and_un_bind));
        assertEquals(WatchInfoActivity.class.getName(), opened(about, R.id.ll_child_info));
        about.findViewById(R.id.ll_more_setting).performClick();
        // The more-settings row opens a screen with the INTENT_KEY_IS_MORE_SETTING flag set.
        assertTrue(shadowOf(about).getNextStartedActivity().getBooleanExtra("INTENT_KEY_IS_MORE_SETTING", false));
    }

    @Test
    public void s02TheQrCodeHoldsTheWatchId() throws Exception {
        WatchQrCodeActivity qr = Robolectric.buildActivity(WatchQrCodeActivity.class).setup().get();
        // The device-number label ends with the bind code after a colon; its prefix is not
        // checked.
        assertTrue(text(qr, R.id.device_no).endsWith(":862000000000001"));
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        // Decoding the bitmap gives the watch id, w1001, and not the bind code shown in the label.
        assertEquals("w1001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    /** The profile as About watch opens it, laid out. */
    private static WatchInfoActivity profile() {
        WatchInfoActivity info = Robolectric.buildActivity(WatchInfoActivity.class).setup().get();
        // Waits until the profile has asked for the watch list, then for the replies, so the rows
        // show the loaded fields.
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/getwatchlist") != null);
        AppTestSupport.waitForReplies();
        return info;
    }

    private static View row(WatchInfoActivity info, int title) {
        RecyclerView list = info.findViewById(R.id.recycler);
        // Exact 480×2000 specs make the list lay out its rows; a row beyond that height is never a
        // child and ends in AssertionError.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by title text against the resource string, not by position.
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(info.getString(title))) return row;
        }
        throw new AssertionError("no row " + info.getString(title));
    }

    private static String subtitle(WatchInfoActivity info, int title) {
        return ((TextView) row(info, title).findViewById(R.id.subtitle)).getText().toString();
    }

    @Test
    public void s03TheChildProfileShowsTheWatchFields() {
        WatchInfoActivity info = profile();
        assertEquals("Lily", subtitle(info, R.string.nickname));
        assertEquals(info.getString(R.string.female), subtitle(info, R.string.sex));
        assertEquals("2017-03-08", subtitle(info, R.string.birthday));
        assertEquals("13900000001", subtitle(info, R.string.watch_phone));
    }

    /** Taps the row, runs the editor it opens through edit, hands its result back; returns the editinfo params. */
    private static Map<String, String> edit(WatchInfoActivity info, int title, Class<? extends Activity> editor,
                                            java.util.function.Consumer<Activity> edit) {
        // Counted before the row is tapped, so the check after the edit covers every request it
        // caused.
        int calls = AppTestSupport.server.calls().size();
        row(info, title).performClick();
        Intent ask = shadowOf(info).getNextStartedActivity();
        // Fails if the row opens a different editor than expected.
        assertEquals(editor.getName(), ask.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(editor, ask).setup().get();
        edit.accept(screen);
        // Editors finish themselves once saving is done, which can follow a reply.
        AppTestSupport.waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());
        // Handing back the editor's result is what makes the profile update the row's subtitle.
        shadowOf(info).receiveResult(ask, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(AppTestSupport.server.calls().size() > calls);
        // Returns the last editinfo request's params, which the caller checks for the field it
        // changed.
        return AppTestSupport.server.lastCall("/watch/editinfo").params;
    }

    @Test
    public void s06EachProfileFieldIsSavedAndShown() {
        WatchInfoActivity info = profile();
        assertEquals("Lucy", edit(info, R.string.nickname, ModifyNicknameActivity.class, s -> {
            ((EditText) s.findViewById(R.id.etNickname)).setText("Lucy");
            s.findViewById(R.id.ivBack).performClick();
        }).get("watchname"));
        assertEquals("Lucy", subtitle(info, R.string.nickname));

        assertEquals("1", edit(info, R.string.sex, ModifySexActivity.class, s -> {
            ((ModifySexActivity) s).onClickLlSexMan(null);
            s.findViewById(R.id.ivBack).performClick();
        }).get("sex"));
        assertEquals(info.getString(R.string.male), subtitle(info, R.string.sex));

        // Year item 118 is 1900 + 118 = 2018, month item 0 is January and day item 9 is the 10th,
        // so birth is sent as 2018-01-10.
        assertEquals("2018-01-10", edit(info, R.string.birthday, ModifyBirthActivity.class, s -> {
            ((WheelView) s.findViewById(R.id.birth_year)).setCurrentItem(118);
            ((WheelView) s.findViewById(R.id.birth_month)).setCurrentItem(0);
            ((WheelView) s.findViewById(R.id.birth_day)).setCurrentItem(9);
            s.findViewById(R.id.rl_right_wrapper).performClick();
        }).get("birth"));

        assertEquals("130", edit(info, R.string.height, ModifyHeightActivity.class, s -> {
            ((EditText) s.findViewById(R.id.et_height)).setText("130");
            s.findViewById(R.id.iv_right).performClick();
        }).get("height"));
        // The height is shown with the cm unit appended.
        assertEquals("130" + info.getString(R.string.cm), subtitle(info, R.string.height));

        assertEquals("26", edit(info, R.string.weight, ModifyWeightActivity.class, s -> {
            ((EditText) s.findViewById(R.id.etWeight)).setText("26");
            // For this editor the back button saves.
            s.findViewById(R.id.ivBack).performClick();
        }).get("weight"));
    }

    @Test
    public void s05APresetAvatarIsUploadedThenSaved() {
        WatchInfoActivity info = profile();
        // The head image row opens the avatar editor, built from the recorded intent.
        info.findViewById(R.id.ll_head_image).performClick();
        Intent ask = shadowOf(info).getNextStartedActivity();
        ModifyHeadImageActivity head = Robolectric.buildActivity(ModifyHeadImageActivity.class, ask).setup().get();
        RecyclerView icons = head.findViewById(R.id.cr_head_photo_list);
        // measure(0, 0) passes unspecified specs, then a 480×800 layout creates the icon children,
        // of which the third (index 2) is picked.
        icons.measure(0, 0);
        icons.layout(0, 0, 480, 800);
        icons.getChildAt(2).performClick();
        // Saving first uploads the image through /user/uploadimg with non-empty imgdata, then
        // sends editinfo with a URL under the server's /rest/v1/file/ path.
        head.findViewById(R.id.iv_right).performClick();
        AppTestSupport.waitFor(head::isFinishing);
        String url = AppTestSupport.server.lastCall("/watch/editinfo").params.get("headimageurl");
        assertTrue(url, url.startsWith(AppTestSupport.server.url() + "/rest/v1/file/"));
        assertFalse(AppTestSupport.server.lastCall("/user/uploadimg").params.get("imgdata").isEmpty());
    }

    @Test
    public void s04AHeightOutOfRangeOrAnEmptyWeightIsRefusedWithoutARequest() {
        WatchInfoActivity info = profile();
        // One count covers both editors, and the final check shows neither sent a request.
        int calls = AppTestSupport.server.calls().size();
        row(info, R.string.height).performClick();
        ModifyHeightActivity height = Robolectric.buildActivity(ModifyHeightActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ((EditText) height.findViewById(R.id.et_height)).setText("250");
        height.findViewById(R.id.iv_right).performClick();
        assertEquals(height.getString(R.string.prompt_over_age_error), shownMessage());

        row(info, R.string.weight).performClick();
        ModifyWeightActivity weight = Robolectric.buildActivity(ModifyWeightActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ((EditText) weight.findViewById(R.id.etWeight)).setText("");
        weight.findViewById(R.id.ivBack).performClick();
        assertEquals(weight.getString(R.string.WatchWeightResp_WEIGHT_EMPTY), shownMessage());
        assertEquals(calls, AppTestSupport.server.calls().size());
    }

    @Test
    public void s08TheThreeNumbersAreSavedAsOne() {
        WatchInfoActivity info = profile();
        // The main number, short number and second number are joined with | into one watchphone
        // param.
        assertEquals("13900000009|662|13900000010", edit(info, R.string.watch_phone, ModifyWatchPhoneNumberActivity.class, s -> {
            // The short-number field opens with the value from the loaded profile.
            assertEquals("661", ((EditText) s.findViewById(R.id.short_phone)).getText().toString());
            ((EditText) s.findViewById(R.id.watch_phone)).setText("13900000009");
            ((EditText) s.findViewById(R.id.short_phone)).setText("662");
            ((EditText) s.findViewById(R.id.second_phone)).setText("13900000010");
            s.findViewById(R.id.right_btn_if_available).performClick();
        }).get("watchphone"));
        // The row's subtitle shows only the main number, the first part.
        assertEquals("13900000009", subtitle(info, R.string.watch_phone));
    }

    @Test
    public void s07ABadShortNumberIsRefusedWithoutARequest() {
        WatchInfoActivity info = profile();
        row(info, R.string.watch_phone).performClick();
        ModifyWatchPhoneNumberActivity phone = Robolectric.buildActivity(ModifyWatchPhoneNumberActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        int calls = AppTestSupport.server.calls().size();
        ((EditText) phone.findViewById(R.id.short_phone)).setText("1234567");
        phone.findViewById(R.id.right_btn_if_available).performClick();
        assertEquals(phone.getString(R.string.tips_short_phone_format_err), shownMessage());
        assertEquals(calls, AppTestSupport.server.calls().size());
    }

    /** Clears the demo watch's birthday on the cloud, so it is named to run after the cases above. */
    @Test
    public void theBirthdayWheelsOfAWatchWithoutABirthdayOpenAtToday() throws Exception {
        // The logged-in token, used to post to the server directly without a screen.
        String token = AppManager.getInstance().getUserModel().getUserInfo().getToken();
        // An empty birth makes the profile show an empty birthday row.
        AppTestSupport.post("/watch/editinfo", token, "watchid", "w1001", "birth", "");
        WatchInfoActivity info = profile();
        assertEquals("", subtitle(info, R.string.birthday));
        row(info, R.string.birthday).performClick();
        ModifyBirthActivity birth = Robolectric.buildActivity(ModifyBirthActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        Calendar today = Calendar.getInstance();
        // The wheels open at today: the year item is the year minus 1900, the month item follows
        // Calendar.MONTH from 0, and the day item is the day minus 1, so the 15th is item 14.
        assertEquals(today.get(Calendar.YEAR) - 1900, ((WheelView) birth.findViewById(R.id.birth_year)).getCurrentItem());
        assertEquals(today.get(Calendar.MONTH), ((WheelView) birth.findViewById(R.id.birth_month)).getCurrentItem());
        assertEquals(today.get(Calendar.DAY_OF_MONTH) - 1, ((WheelView) birth.findViewById(R.id.birth_day)).getCurrentItem());
    }
}
