package com.obdalor.cn.UI.Contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** H1 the watch phone book and H2 editing a contact, against the stand-in server's contacts of w1001. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class ContactsJ18aTest {
    private ContactsActivity book;

    @Before
    public void openPhoneBook() {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        AppTestSupport.idle();
        book = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/admininfo") != null
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anEditedContactIsUploadedWithTheWholeList() {
        RecyclerView list = book.findViewById(R.id.rv_contacts);
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        ContactsSetActivity edit = openForResult(ContactsSetActivity.class);
        EditText name = edit.findViewById(R.id.et_contacts_name);
        assertEquals("Dad", name.getText().toString());
        name.setText("Papa");
        ((EditText) edit.findViewById(R.id.et_contacts_short_number)).setText("22");
        edit.findViewById(R.id.actionbar_right_text).performClick();
        returnResult(edit);

        book.findViewById(R.id.tv_titlebar_right).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/saveallcontacts") != null);
        AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        JSONArray sent = JSON.parseObject(AppTestSupport.server.lastCall("/watch/saveallcontacts").body).getJSONArray("list");
        assertEquals(3, sent.size());
        assertEquals("Papa", sent.getJSONObject(1).getString("name"));
        assertEquals("22", sent.getJSONObject(1).getString("short_num"));
        assertEquals(book.getString(R.string.remove_operation_confirmed), ShadowToast.getTextOfLatestToast());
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
        assertEquals(add.getString(R.string.error_phone_repeat), latestDialogMessage());
        assertTrue(!add.isFinishing());
        assertEquals(3, ((RecyclerView) book.findViewById(R.id.rv_contacts)).getAdapter().getItemCount());
    }

    private Intent request;

    private <T extends Activity> T openForResult(Class<T> type) {
        request = shadowOf(book).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(type, request).setup().get();
    }

    private void returnResult(Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(book).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }
}
