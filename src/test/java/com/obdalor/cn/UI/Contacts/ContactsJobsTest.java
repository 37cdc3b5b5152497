/*
 * Tests the watch phone book of w1001, which the server seeds with three contacts: Mum at row 0
 * and Dad at row 1. Each test logs in, opens ContactsActivity and waits for its admin-info load.
 * The edit and avatar screens are built from the intents the book records, and their results are
 * pushed back with receiveResult. Edits live in a working copy in the contacts model and reach the
 * server only when the whole list is posted to /watch/saveallcontacts. Destroying the book after
 * each test throws that copy away.
 */
package com.obdalor.cn.UI.Contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The watch phone book and editing a contact, against the stand-in server's contacts of w1001. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class ContactsJobsTest {
    /**
     * The controller is kept so the tests can pause and resume the book screen and the cleanup
     * step can destroy it.
     */
    private ActivityController<ContactsActivity> bookScreen;
    private ContactsActivity book;

    @Before
    public void openPhoneBook() {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        AppTestSupport.idle();
        bookScreen = Robolectric.buildActivity(ContactsActivity.class).setup();
        book = bookScreen.get();
        // Both the admin-info request and the closing of its dialog are awaited, so the list is
        // filled before the tests tap it.
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/admininfo") != null
                && !ShadowDialog.getLatestDialog().isShowing());
        AppTestSupport.waitForReplies();
    }

    @After
    public void closePhoneBook() {
        bookScreen.destroy();       // drops the working copy of the list, as leaving the screen does
    }

    @Test
    public void anEditedContactIsUploadedWithTheWholeList() {
        RecyclerView list = book.findViewById(R.id.rv_contacts);
        // Three contacts come from the server, and row 1 is Dad.
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        ContactsSetActivity edit = openForResult(ContactsSetActivity.class);
        EditText name = edit.findViewById(R.id.et_contacts_name);
        assertEquals("Dad", name.getText().toString());
        name.setText("Papa");
        ((EditText) edit.findViewById(R.id.et_contacts_short_number)).setText("22");
        // Saving in the edit screen only finishes it with a result; nothing is sent until the
        // book's own save.
        edit.findViewById(R.id.actionbar_right_text).performClick();
        // Hands the edit screen's result back to the book, as returning from it would.
        returnResult(edit);
        book.onBackPressed();       // leaving unsaved edits asks first
        assertEquals(book.getString(R.string.data_changed_not_saved_back), latestDialogMessage());
        // The book stays open while the dialog asks.
        assertTrue(!book.isFinishing());

        // The book's title-bar action posts the full list, so all three contacts go in one body,
        // not just the changed row.
        book.findViewById(R.id.tv_titlebar_right).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/saveallcontacts") != null);
        AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The request body is JSON with a list array; index 1 must carry the new name "Papa" and
        // the short number "22".
        JSONArray sent = JSON.parseObject(AppTestSupport.server.lastCall("/watch/saveallcontacts").body).getJSONArray("list");
        assertEquals(3, sent.size());
        assertEquals("Papa", sent.getJSONObject(1).getString("name"));
        assertEquals("22", sent.getJSONObject(1).getString("short_num"));
        assertEquals(book.getString(R.string.remove_operation_confirmed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveInTheBackDialogSavesTheEditAndStaysOnAnError() {
        RecyclerView list = book.findViewById(R.id.rv_contacts);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The book is paused while the edit screen is in front and resumed afterwards, so the
        // result arrives along the normal return path.
        bookScreen.pause();
        ContactsSetActivity edit = openForResult(ContactsSetActivity.class);
        ((EditText) edit.findViewById(R.id.et_contacts_name)).setText("Papa");
        EditText phone = edit.findViewById(R.id.et_contacts_phone);
        String number = phone.getText().toString();
        // With the phone emptied, saving from the back dialog must stop on the empty-phone message
        // and keep the screen open.
        phone.setText("");
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.contact_back_tips), latestDialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
        assertEquals(edit.getString(R.string.add_contacts_tel_null_tips), latestDialogMessage());
        assertTrue(!edit.isFinishing());

        // Restoring the original number lets the same save succeed and finish the screen.
        phone.setText(number);
        edit.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
        returnResult(edit);
        bookScreen.resume();
        AppTestSupport.idle();
        // The saved "Papa" is read from row 2 rather than row 1, so the list order after saving
        // differs from the order before it.
        TextView row = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_contact_name);
        assertEquals("Papa", row.getText().toString());
    }

    @Test
    public void ignoreInTheBackDialogLeavesAnEditOrANewContactUnsaved() {
        RecyclerView list = book.findViewById(R.id.rv_contacts);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ContactsSetActivity edit = openForResult(ContactsSetActivity.class);
        EditText name = edit.findViewById(R.id.et_contacts_name);
        // The original name is kept to check that ignoring the dialog leaves the row untouched.
        String before = name.getText().toString();
        name.setText("Grandpa");
        edit.onBackPressed();
        TextView ignore = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_negative);
        assertEquals(edit.getString(R.string.ignore), ignore.getText().toString());
        ignore.performClick();
        returnResult(edit);
        AppTestSupport.idle();
        TextView row = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_contact_name);
        assertEquals(before, row.getText().toString());

        book.findViewById(R.id.btn_add_contacts).performClick();
        ContactsSetActivity add = openForResult(ContactsSetActivity.class);
        // A new contact with nothing filled in still gets a back dialog, with its own
        // contact_back2_tips message.
        add.onBackPressed();
        assertEquals(add.getString(R.string.contact_back2_tips), latestDialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_negative).performClick();
        returnResult(add);
        // Ignoring that dialog adds nothing, so the count stays at three.
        assertEquals(3, list.getAdapter().getItemCount());
        book.onBackPressed();       // nothing changed: the book closes without asking
        assertTrue(book.isFinishing());
    }

    @Test
    public void mumOpensAndIsSavedUnchanged() {
        ((RecyclerView) book.findViewById(R.id.rv_contacts)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ContactsSetActivity edit = openForResult(ContactsSetActivity.class);
        assertEquals("Mum", ((EditText) edit.findViewById(R.id.et_contacts_name)).getText().toString());
        edit.findViewById(R.id.actionbar_right_text).performClick();
        // Saving an unchanged Mum finishes the edit screen straight away, with no dialog.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aNewContactNeedsANameAndAPhoneNotYetInTheList() throws InterruptedException {
        book.findViewById(R.id.btn_add_contacts).performClick();
        ContactsSetActivity add = openForResult(ContactsSetActivity.class);
        ((EditText) add.findViewById(R.id.et_contacts_phone)).setText("13800000009");
        add.findViewById(R.id.actionbar_right_text).performClick();
        assertEquals(add.getString(R.string.add_contacts_name_null_tips), latestDialogMessage());

        ((EditText) add.findViewById(R.id.et_contacts_name)).setText("Uncle");
        ((EditText) add.findViewById(R.id.et_contacts_phone)).setText("13800000003");
        Thread.sleep(1100);     // the save action takes one click a second
        add.findViewById(R.id.actionbar_right_text).performClick();
        // 13800000003 is taken to be a number already in the book, so the second save fails as a
        // duplicate, the screen stays open and the count stays at three.
        assertEquals(add.getString(R.string.error_phone_repeat), latestDialogMessage());
        assertTrue(!add.isFinishing());
        assertEquals(3, ((RecyclerView) book.findViewById(R.id.rv_contacts)).getAdapter().getItemCount());
    }

    @Test
    public void aPickedAndCroppedPhotoIsUploadedAsTheContactsAvatar() throws Exception {
        ((RecyclerView) book.findViewById(R.id.rv_contacts)).findViewHolderForAdapterPosition(1).itemView.performClick();
        ContactsSetActivity edit = openForResult(ContactsSetActivity.class);
        // Tapping the avatar row starts ContactHeadImageActivity for a result; its intent is used
        // both to build that screen and later to return its result.
        edit.findViewById(R.id.id_ll_head_img_root).performClick();
        Intent toAvatar = shadowOf(edit).getNextStartedActivityForResult().intent;
        ContactHeadImageActivity avatar = Robolectric.buildActivity(ContactHeadImageActivity.class, toAvatar).setup().get();

        avatar.findViewById(R.id.tv_titlebar_right).performClick();
        AppTestSupport.idle();
        // The bottom sheet's list is found by a depth-first search of the dialog's view tree.
        RecyclerView sheet = firstList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Item 1 is created and bound by hand because the sheet's list is not laid out in the
        // test; clicking it chooses a photo.
        RecyclerView.ViewHolder item = sheet.getAdapter().createViewHolder(sheet, sheet.getAdapter().getItemViewType(1));
        sheet.getAdapter().bindViewHolder(item, 1);
        item.itemView.performClick();       // choose a photo
        ShadowActivity.IntentForResult pick = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick result is a content URI, after which the avatar screen starts a crop request
        // that carries an output URI.
        shadowOf(avatar).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(avatar).getNextStartedActivityForResult();
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test creates the parent folders and writes a 64x64 PNG at the EXTRA_OUTPUT path
        // itself, since no crop app runs.
        new File(out.getPath()).getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        shadowOf(avatar).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The avatar screen sets its result only after the upload, so the result intent is polled.
        AppTestSupport.waitFor(() -> shadowOf(avatar).getResultIntent() != null);

        // The upload to /user/uploadimg carries the image in imgdata, and the address handed back
        // must start with the server's base url.
        assertTrue(AppTestSupport.server.lastCall("/user/uploadimg").params.get("imgdata").length() > 0);
        String url = shadowOf(avatar).getResultIntent().getStringExtra("INTENT_KEY_CONTACT_HEAD_IMAGE_URL");
        assertTrue(url.startsWith(AppTestSupport.server.url()));
        // The avatar result reaches the edit screen through the original avatar intent; the save
        // after it stores the url in the model's editable list at row 1.
        shadowOf(edit).receiveResult(toAvatar, Activity.RESULT_OK, shadowOf(avatar).getResultIntent());
        ((EditText) edit.findViewById(R.id.et_contacts_short_number)).setText("22");
        edit.findViewById(R.id.actionbar_right_text).performClick();
        assertEquals(url, AppManager.getInstance().getContactsModel().getEditableContacts().get(1).getHeadImageUrl());
    }

    /**
     * Holds the last intent the book started for a result; openForResult sets it and returnResult
     * replies to it, so the two must be called in pairs.
     */
    private Intent request;

    private <T extends Activity> T openForResult(Class<T> type) {
        // Consumes the book's next for-result start, so each tap that opens a screen must be
        // followed by exactly one openForResult.
        request = shadowOf(book).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(type, request).setup().get();
    }

    private void returnResult(Activity screen) {
        // The screen must already be finishing, which is how the test knows it has set its result
        // code and intent.
        assertTrue(screen.isFinishing());
        shadowOf(book).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Returns the first RecyclerView in depth-first order, or null when the tree has none; the
     * loop condition stops at once on a view that is not a group.
     */
    private static RecyclerView firstList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Reads dialog_message from the newest dialog; the method is package-private, so other tests
     * in this package can call it.
     */
    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }
}
