/*
 * Edits one contact in the shared editable contact list held by AppManager's contacts model, or
 * builds a new one when the intent index is -1. onCreate reads the index, the contact and the
 * normal-authority limit, then syncUserInfo fills the form and enables editing and a save action
 * only when the current watch user is an admin. The three authority switches enforce per-authority
 * limits by counting the other entries in the list. saveContact validates the form, then
 * saveContactInfo writes it back, appends a new contact or overwrites a same-named one, and
 * finishes with RESULT_OK. The head image comes back from ContactHeadImageActivity through
 * onActivityResult.
 */
package com.obdalor.cn.UI.Contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.ThrottledClickListener;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;

import java.util.List;

public class ContactsSetActivity extends BaseActivity {

    private static final int MAX_LONG_CONTACT = 5;      // 紧急联系人及监听联系人的最大数量
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText shortNumberEdit;
    private ImageView emergencySwitch;
    private ImageView normalSwitch;
    private ImageView monitorSwitch;
    private ContactsInfo contactInfo;
    private int contactIndex;        // 联系人在列表中的位置，新增时为 -1
    /**
     * Most contacts allowed normal authority, read from the extra model in onCreate and checked by
     * isNormalAuthorityFull.
     */
    private int normalAuthorityLimit;
    private RoundImageView headImageView;
    /**
     * The same key passes the current URL to ContactHeadImageActivity and reads the chosen URL
     * back from its result.
     */
    String headImageUrlExtraKey = "INTENT_KEY_CONTACT_HEAD_IMAGE_URL";
    int headImageRequestCode = 0x19;
    /**
     * Head image URL shown in the form; it may become null when copied from the contact, which
     * hasUnsavedChanges treats as empty.
     */
    private String headImageUrl = "";
    private LinearLayout normalAuthorityRow;
    private LinearLayout monitorAuthorityRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_operat);

        // A missing extra yields -1, which the rest of the class treats as adding a new contact;
        // the counting helpers skip the list entry at this index so the contact is not counted
        // against itself.
        contactIndex = getIntent().getIntExtra("INTENT_KEY_CONTACT_INDEX", -1);
        contactInfo = AppManager.getInstance().getContactsModel().getContact(contactIndex);
        normalAuthorityLimit = AppManager.getInstance().getExtraModel().getMaxContacts(this);

        syncUserInfo();
    }

    private void syncUserInfo() {
        headImageView = findViewById(R.id.civ_contacts_head);
        nameEdit = (EditText) findViewById(R.id.et_contacts_name);
        phoneEdit = (EditText) findViewById(R.id.et_contacts_phone);
        shortNumberEdit = (EditText) findViewById(R.id.et_contacts_short_number);

        LinearLayout llHeadImgRoot = findViewById(R.id.id_ll_head_img_root);
        // Opens the head image picker with the current URL; its result is handled in
        // onActivityResult under headImageRequestCode.
        llHeadImgRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactsSetActivity.this, ContactHeadImageActivity.class);
                intent.putExtra(headImageUrlExtraKey, headImageUrl);
                startActivityForResult(intent, headImageRequestCode);
            }
        });

        normalSwitch = findViewById(R.id.iv_contacts_normal);
        emergencySwitch = findViewById(R.id.iv_contacts_emergency);
        monitorSwitch = findViewById(R.id.iv_contacts_monitor);

        // A loaded contact prefills the fields with the cursor placed after the text; empty values
        // leave a field blank.
        if (contactInfo != null) {
            if (!TextUtils.isEmpty(contactInfo.getName())) {
                nameEdit.setText(contactInfo.getName());
                nameEdit.setSelection(nameEdit.length());
            }

            if (!TextUtils.isEmpty(contactInfo.getPhone())) {
                phoneEdit.setText(contactInfo.getPhone());
                phoneEdit.setSelection(phoneEdit.length());
            }

            if (!TextUtils.isEmpty(contactInfo.getShortNumber())) {
                shortNumberEdit.setText(contactInfo.getShortNumber());
                shortNumberEdit.setSelection(shortNumberEdit.length());
            }

            normalSwitch = findViewById(R.id.iv_contacts_normal);
            if (normalSwitch != null) {
                normalSwitch.setSelected(contactInfo.isHaveAuthorityNormal());
            }

            emergencySwitch = findViewById(R.id.iv_contacts_emergency);
            if (emergencySwitch != null) {
                emergencySwitch.setSelected(contactInfo.isHaveAuthorityEmergency());
            }

            monitorSwitch = findViewById(R.id.iv_contacts_monitor);
            if (monitorSwitch != null) {
                monitorSwitch.setSelected(contactInfo.isHaveAuthorityMonitor());
            }


        }

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text other than a lone "+" that fails isSignedDigits is replaced
                // by its normalizePhone form with the cursor moved to the end; setting the text
                // calls this watcher again with the normalized value.
                if (!StringValidator.isSignedDigits(s.toString()) && !TextUtils.isEmpty(s.toString()) && !TextUtils.equals(s.toString(), "+")) {
                    String phone = StringValidator.normalizePhone(s.toString());
                    phoneEdit.setText(phone);
                    phoneEdit.setSelection(phone.length());
                }
            }
        });

        // Only an admin of the current watch can edit; other users get a read-only view with no
        // save action.
        if (AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo().isAdmin()) {
            if (contactIndex < 0) {
                // 新增联系人
                setTitleResId(R.string.add_new_contact);
                // A new contact defaults to the first authority with room, tried in the order
                // normal, emergency, monitor; for example, with normal full and fewer than five
                // emergency contacts it starts as emergency only. When all three are full, no flag
                // is turned on here.
                if (contactInfo == null) {
                    contactInfo = new ContactsInfo();
                }
                if (!isNormalAuthorityFull()) {
                    contactInfo.setIsHaveAuthorityNormal(true);
                } else {
                    contactInfo.setIsHaveAuthorityNormal(false);
                    if (!isEmergencyAuthorityFull()) {
                        contactInfo.setIsHaveAuthorityEmergency(true);
                    } else {
                        contactInfo.setIsHaveAuthorityEmergency(false);
                        if (!isMonitorAuthorityFull()) {
                            contactInfo.setIsHaveAuthorityMonitor(true);
                        }
                    }
                }
                // The switches are set from contactInfo so the form shows the defaults just
                // chosen.
                normalSwitch.setSelected(contactInfo.isHaveAuthorityNormal());
                emergencySwitch.setSelected(contactInfo.isHaveAuthorityEmergency());
                monitorSwitch.setSelected(contactInfo.isHaveAuthorityMonitor());
            } else {
                setTitleResId(R.string.modify_contacts);
                // Deleting is offered only when editing an existing entry.
                findViewById(R.id.btn_contacts_delete).setVisibility(View.VISIBLE);
            }

            TextView vRight = findViewById(R.id.actionbar_right_text);
            if (vRight != null) {
                vRight.setVisibility(View.VISIBLE);
                vRight.setText(R.string.save);
                // Save runs saveContact, which may stop at a validation error or at the
                // duplicate-name dialog before anything is written.
                vRight.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        saveContact();
                    }
                });
            }
        } else {
            setTitleResId(R.string.watch_contacts);
            nameEdit.setEnabled(false);
            phoneEdit.setEnabled(false);
            shortNumberEdit.setEnabled(false);
            // The hint shows only when the field is empty; a prefilled short number stays in the
            // disabled field.
            shortNumberEdit.setHint(R.string.short_number_hidden);
            normalSwitch.setEnabled(false);
            emergencySwitch.setEnabled(false);
            this.monitorSwitch.setEnabled(false);
        }
        normalAuthorityRow = findViewById(R.id.id_common_root);
        monitorAuthorityRow = findViewById(R.id.id_monitor_root);
        ProductModel productModel = ProductUtils.getCurrentProductModel();
        // Robot products and isInGermany hide the normal and monitor rows; their switches keep
        // their state and are still read when saving, and the emergency row is not touched here.
        if ((productModel != null && productModel.isHasRobot()) || WatchApplication.getInstance().isInGermany()) {
            normalAuthorityRow.setVisibility(View.GONE);
            monitorAuthorityRow.setVisibility(View.GONE);
        } else {
            normalAuthorityRow.setVisibility(View.VISIBLE);
            monitorAuthorityRow.setVisibility(View.VISIBLE);
        }
        if (contactInfo != null) {
            // The stored URL may be empty or null; the placeholder is shown while Glide loads.
            this.headImageUrl = contactInfo.getHeadImageUrl();
            GlideImageLoader.with(this).load(this.headImageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.watch_head_img_default_icon)
                    .into(headImageView);
        }
    }

    public void onClickIvSwitchNormal(View v) {
        // 设置 切换开关
        if (v.isSelected() || !isNormalAuthorityFull()) {
            v.setSelected(!v.isSelected());
            if (emergencySwitch.isSelected()) {
                emergencySwitch.setSelected(false);
            }
        } else {
            // The limit is formatted into the tip text.
            ErrorDialogs.showErrorText(this, String.format(getString(R.string.add_normal_contact_tips), normalAuthorityLimit));
        }
    }

    public void onClickIvSwitchEmergency(View v) {
        // 设置 切换开关
        if (v.isSelected() || !isEmergencyAuthorityFull()) {
            v.setSelected(!v.isSelected());
            if (normalSwitch.isSelected()) {
                normalSwitch.setSelected(false);
            }
        } else {
            ErrorDialogs.showErrorRes(this, R.string.add_long_contact_tips);
        }
    }

    public void onClickIvSwitchMonitor(View v) {
        // 设置 切换开关
        if (isMonitorAuthorityFull()) {
            ErrorDialogs.showErrorRes(this, R.string.add_monitor_contact_tips);
        } else {
            v.setSelected(!v.isSelected());
        }
    }

    public void onClickBtnDeleteContacts(View v) {
        // 删除联系人
        AppManager.getInstance().getContactsModel().getEditableContacts().remove(contactInfo);
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Counts normal-authority entries other than the one at contactIndex and reports full when
     * adding this contact would pass the limit: with a limit of 10, nine others give 10 > 10,
     * false, and ten others give 11 > 10, true. A null list counts as zero.
     */
    private boolean isNormalAuthorityFull() {
        List<ContactsInfo> list = AppManager.getInstance().getContactsModel().getEditableContacts();
        int nNum = 0;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // 除自己
                if (i == contactIndex) {
                    continue;
                } else if (list.get(i).isHaveAuthorityNormal()) {
                    nNum++;
                }
            }
        }
        if (nNum + 1 > normalAuthorityLimit) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same count as isNormalAuthorityFull, against MAX_LONG_CONTACT: four other emergency contacts
     * still leave room, since 5 > 5 is false, while five do not.
     */
    private boolean isEmergencyAuthorityFull() {
        List<ContactsInfo> list = AppManager.getInstance().getContactsModel().getEditableContacts();
        int nNum = 0;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // 除自己
                if (i == contactIndex) {
                    continue;
                } else if (list.get(i).isHaveAuthorityEmergency()) {
                    nNum++;
                }
            }
        }
        if (nNum + 1 > MAX_LONG_CONTACT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as isEmergencyAuthorityFull but for the monitor flag, with the same limit of five.
     */
    private boolean isMonitorAuthorityFull() {
        List<ContactsInfo> list = AppManager.getInstance().getContactsModel().getEditableContacts();
        int nNum = 0;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // 除自己
                if (i == contactIndex) {
                    continue;
                } else if (list.get(i).isHaveAuthorityMonitor()) {
                    nNum++;
                }
            }
        }
        if (nNum + 1 > MAX_LONG_CONTACT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exact string comparison of the typed text against stored phones, skipping this contact's own
     * position so an unchanged number on edit is not a duplicate; neither side goes through
     * formatLandline or normalizePhone.
     */
    private boolean isPhoneTaken(String phone) {
        List<ContactsInfo> list = AppManager.getInstance().getContactsModel().getEditableContacts();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                //  除自己
                if (i == contactIndex) {
                    continue;
                }
                if (list.get(i).getPhone().equals(phone)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first entry with exactly this name without skipping contactIndex;
     * saveContactInfo uses it to find the entry to overwrite.
     */
    private ContactsInfo findContactByName(String name) {
        List<ContactsInfo> list = AppManager.getInstance().getContactsModel().getEditableContacts();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getName().equals(name)) {
                    return list.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Like isPhoneTaken but for names; a match makes saveContact offer to overwrite rather than
     * refuse.
     */
    private boolean isNameTaken(String name) {
        List<ContactsInfo> list = AppManager.getInstance().getContactsModel().getEditableContacts();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // 除自己
                if (i == contactIndex) {
                    continue;
                }
                if (list.get(i).getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks run in a fixed order and stop at the first failure with an error dialog: name
     * present, at most six characters when isChinese, phone present with at least two characters
     * and isSignedDigits, phone not held by another contact, optional short number, at least one
     * authority, and finally the duplicate-name check.
     */
    private void saveContact() {
        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            ErrorDialogs.showErrorRes(this, R.string.add_contacts_name_null_tips);
            return;
        } else if (StringValidator.isChinese(name)) {
            // Names that isChinese rejects have no length check here.
            if (name.length() > 6) {
                ErrorDialogs.showErrorRes(this, R.string.name_len_error_6);
                return;
            }
        }

        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ErrorDialogs.showErrorRes(this, R.string.add_contacts_tel_null_tips);
            return;
        } else if (phone.length() < 2 || !StringValidator.isSignedDigits(phone)) {
            ErrorDialogs.showErrorRes(this, R.string.error_phone_input);
            return;
        }

        // 电话号码不能重复
        if (isPhoneTaken(phone)) {
            ErrorDialogs.showErrorRes(this, R.string.error_phone_repeat);
            return;
        }

        // 短号
        String shortNumber = shortNumberEdit.getText().toString();
        if (!TextUtils.isEmpty(shortNumber)) {
            // When given, the short number must be 2 to 6 digits, so "12" and "123456" pass while
            // "1" or "1234567" fail.
            if (shortNumber.length() < 2 || shortNumber.length() > 6 || !StringValidator.isDigits(shortNumber)) {
                ErrorDialogs.showErrorRes(this, R.string.error_short_number);
                return;
            }
        }

        // 权限设置
        if (!emergencySwitch.isSelected() && !normalSwitch.isSelected() && !monitorSwitch.isSelected()) {
            ErrorDialogs.showErrorRes(this, R.string.choose_permission);
            return;
        }

        // 联系人重名
        if (isNameTaken(name)) {
            // The dialog cannot be cancelled, so the user picks overwrite or cancel; cancel leaves
            // the form open and unsaved.
            new CustomDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.tips)
                    .setMessage(R.string.contact_name_tips_repeat)
                    .setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveContactInfo(true);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            saveContactInfo(false);
        }
    }

    /**
     * With bIsReplaceName, the form values go into the existing contact that has the typed name,
     * and contactInfo is neither changed nor added; otherwise contactInfo takes the values and,
     * when new, is appended to the editable list.
     */
    private void saveContactInfo(boolean bIsReplaceName) {
        // 未修改则直接返回
        if (contactIndex >= 0 && !hasUnsavedChanges()) {
            finish();
            return;
        }

        if (bIsReplaceName) {
            // This relies on isNameTaken having just found the typed name in the list.
            ContactsInfo contact = findContactByName(nameEdit.getText().toString());
            contact.setName(nameEdit.getText().toString());
            contact.setPhone(phoneEdit.getText().toString());
            contact.setShortNumber(shortNumberEdit.getText().toString());
            contact.setIsHaveAuthorityEmergency(emergencySwitch.isSelected());
            contact.setIsHaveAuthorityNormal(normalSwitch.isSelected());
            contact.setIsHaveAuthorityMonitor(monitorSwitch.isSelected());

            contact.setHeadImageUrl(this.headImageUrl);
        } else {
            contactInfo.setName(nameEdit.getText().toString());
            contactInfo.setPhone(phoneEdit.getText().toString());
            contactInfo.setShortNumber(shortNumberEdit.getText().toString());
            contactInfo.setIsHaveAuthorityEmergency(emergencySwitch.isSelected());
            contactInfo.setIsHaveAuthorityNormal(normalSwitch.isSelected());
            contactInfo.setIsHaveAuthorityMonitor(monitorSwitch.isSelected());
            contactInfo.setHeadImageUrl(this.headImageUrl);

            // Only a new contact is appended; an edited one is already in the list and is not
            // added again.
            if (contactIndex == -1) {
                AppManager.getInstance().getContactsModel().getEditableContacts().add(contactInfo);
            }
        }
        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result data nothing changes, including the head image.
        if (data == null) {
            return;
        }
        // -1 is Activity.RESULT_OK; the new URL replaces headImageUrl, so it is saved and counts
        // as a change in hasUnsavedChanges.
        if (resultCode == -1 && requestCode == headImageRequestCode) {
            this.headImageUrl = data.getStringExtra(headImageUrlExtraKey);
            GlideImageLoader.with(ContactsSetActivity.this)
                    .asBitmap()
                    .load(this.headImageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.watch_head_img_default_icon)
                    .into(headImageView);
        }
    }


    @Override
    public void onBackPressed() {
        String backTipsString;
        // An unchanged edit closes at once; a new contact always gets the prompt, even when
        // nothing was typed.
        if (contactIndex >= 0) {
            if (!hasUnsavedChanges()) {
                finish();
                return;
            }
            backTipsString = this.getString(R.string.contact_back_tips);
        } else {
            backTipsString = this.getString(R.string.contact_back2_tips);
        }
        new CustomDialog.Builder(this)
                .setTitle(R.string.tips)
                .setMessage(backTipsString)
                .setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Save runs the full validation; if a check fails, the error is shown and
                        // the activity stays open.
                        saveContact();
                    }
                })
                .show();
    }

    /**
     * Compares the form with contactInfo field by field and returns true at the first difference;
     * a null contact counts as unchanged.
     */
    private boolean hasUnsavedChanges() {
        if (contactInfo == null) {
            return false;
        }

        // 头像地址为空时按空字符串比较
        String currentHeadImageUrl = this.headImageUrl == null ? "" : this.headImageUrl;
        // Only the head URL treats null as empty; a stored name, phone or short number that is
        // null differs from an empty field, so it reports a change.
        return !currentHeadImageUrl.equals(contactInfo.getHeadImageUrl() == null ? "" : contactInfo.getHeadImageUrl()) ||
                !nameEdit.getText().toString().equals(contactInfo.getName()) ||
                !phoneEdit.getText().toString().equals(contactInfo.getPhone()) ||
                !shortNumberEdit.getText().toString().equals(contactInfo.getShortNumber()) ||
                normalSwitch.isSelected() != contactInfo.isHaveAuthorityNormal() ||
                emergencySwitch.isSelected() != contactInfo.isHaveAuthorityEmergency() ||
                monitorSwitch.isSelected() != contactInfo.isHaveAuthorityMonitor();
    }
}
