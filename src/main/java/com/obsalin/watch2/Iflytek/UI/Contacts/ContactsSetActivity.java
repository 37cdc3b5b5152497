/*
 * Shows one watch contact, and lets an admin create, edit or delete it; other users get a
 * read-only view. onCreate reads the list index from the intent, looks up the contact and the
 * normal-number quota, and refreshUserInfo binds the views, fills the fields and sets up the UI
 * for the user's role. The switch handlers and submitContact enforce permission quotas and
 * duplicate checks by scanning the shared contact list while skipping the entry at contactIndex.
 * saveContact copies the field values into a ContactsInfo, adds it to the shared list only when a
 * new contact is being created, and finishes with RESULT_OK. The head image is chosen in
 * ContactHeadImageActivity and its URL comes back through onActivityResult. isModified compares
 * the screen with the loaded contact so that back and save can skip work when nothing changed.
 */
package com.obsalin.watch2.Iflytek.UI.Contacts;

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
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.WatchApplication;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.OnSingleClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoader;
import com.obsalin.watch2.Iflytek.common.subscription.InputValidator;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

import java.util.List;

public class ContactsSetActivity extends BaseActivity {
    private RoundImageView headImageView;
    private EditText nicknameEdit;
    private EditText phoneEdit;
    private EditText shortNumberEdit;
    private ImageView normalSwitch;
    private ImageView emergencySwitch;
    private ImageView monitorSwitch;
    private LinearLayout monitorLayout;
    private LinearLayout emergencyLayout;
    /**
     * Position of the edited contact in the shared list, or -1 in create mode; quota counts and
     * duplicate checks skip this position so a contact is never compared with itself.
     */
    private int contactIndex;
    /**
     * Quota for normal-permission contacts, read once in onCreate; used by isNormalLimitReached
     * and formatted into the full-quota toast.
     */
    private int normalNumberLimit;
    /**
     * Contact shown on screen; may be null after lookup, in which case admin create mode replaces
     * it with a new ContactsInfo.
     */
    private ContactsInfo contactInfo;

    /**
     * The same key carries the current URL to the picker and reads the chosen URL back in
     * onActivityResult, so both sides must agree on it.
     */
    String headImageUrlKey = "INTENT_KEY_CONTACT_HEAD_IMAGE_URL";
    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    int headImageRequestCode = 25;

    /**
     * Starts empty and is set to "" when the loaded contact has no URL, so isModified can call
     * equals on it directly.
     */
    private String headImageUrl = "";//头像的Url

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_set_activity);
        // A missing extra yields -1, which the rest of the screen treats as create mode
        // (contactIndex < 0 or == -1).
        contactIndex = getIntent().getIntExtra("INTENT_KEY_CONTACT_INDEX", -1);
        // This class treats the result as possibly null; refreshUserInfo checks it before filling
        // fields.
        contactInfo = AppManager.getInstance().getContactManager().getContact(contactIndex);
        // Must be read before refreshUserInfo, because the admin create path calls
        // isNormalLimitReached, which compares against this quota.
        normalNumberLimit = AppManager.getInstance().getLimitManager().getNumberLimit(this);
        refreshUserInfo();
    }

    /**
     * Besides filling fields, this binds views and adds listeners, so it is meant to run once per
     * creation; a second call would add a second TextWatcher to phoneEdit.
     */
    private void refreshUserInfo() {
        headImageView = (RoundImageView) findViewById(R.id.riv_head_image);
        nicknameEdit = (EditText) findViewById(R.id.et_nickname);
        phoneEdit = (EditText) findViewById(R.id.et_phone_number);
        shortNumberEdit = (EditText) findViewById(R.id.et_short_number);

        //点击headimageview跳转设置头像
        LinearLayout changeHeadImageLayout = findViewById(R.id.ll_head_image);
        // Opens the picker with the current URL; the chosen image is returned to onActivityResult
        // under headImageRequestCode.
        changeHeadImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转
                Intent intent = new Intent(ContactsSetActivity.this, ContactHeadImageActivity.class);
                intent.putExtra(headImageUrlKey,headImageUrl);
                startActivityForResult(intent,headImageRequestCode);
            }
        });

        normalSwitch = (ImageView) findViewById(R.id.iv_switch_normal);
        emergencySwitch = (ImageView) findViewById(R.id.iv_switch_emergency);
        monitorSwitch = (ImageView) findViewById(R.id.iv_switch_monitor);
        // Only non-empty values are written, so the layout hints stay visible for empty fields;
        // each cursor is moved to the end of its text.
        if (contactInfo != null) {
            if (!TextUtils.isEmpty(contactInfo.getName())) {
                nicknameEdit.setText(contactInfo.getName());
                nicknameEdit.setSelection(nicknameEdit.length());
            }
            if (!TextUtils.isEmpty(contactInfo.getPhone())) {
                phoneEdit.setText(contactInfo.getPhone());
                phoneEdit.setSelection(phoneEdit.length());
            }
            if (!TextUtils.isEmpty(contactInfo.getShortNumber())) {
                shortNumberEdit.setText(contactInfo.getShortNumber());
                shortNumberEdit.setSelection(shortNumberEdit.length());
            }
            if (normalSwitch != null) {
                normalSwitch.setSelected(contactInfo.isHaveAuthorityNormal());
            }
            if (emergencySwitch != null) {
                emergencySwitch.setSelected(contactInfo.isHaveAuthorityEmergency());
            }
            if (monitorSwitch != null) {
                monitorSwitch.setSelected(contactInfo.isHaveAuthorityMonitor());
            }

        }


        // Keeps the phone field in the format InputValidator expects as the user types.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is not a valid phone is reformatted, except an empty field or a lone
                // "+", which are left as they are so the user can start typing. Setting the text
                // here calls this watcher again with the formatted value.
                if (!InputValidator.isValidPhone(s.toString())
                        && !(TextUtils.isEmpty(s.toString()) || TextUtils.equals(s.toString(), "+"))) {
                    String phone = InputValidator.formatPhone(s.toString());
                    phoneEdit.setText(phone);
                    // setText moves the cursor to the start, so it is put back at the end.
                    phoneEdit.setSelection(phone.length());
                }
            }
        });

        // Only admins get editable fields, the confirm button and delete; everyone else sees the
        // contact disabled.
        boolean isAdmin = AppManager.getInstance().getUserManager().getUserInfo().isAdmin();
        if (isAdmin) {
            // Create mode picks one default permission: normal if under quota, else emergency if
            // under its cap of 5, else monitor if under 5, else none. Example: with a quota of 10
            // and 10 contacts already normal, 10+1>10 means normal is full, so emergency is tried
            // next.
            if (contactIndex < 0) {
                setToolbarTitle(R.string.create_contacts);
                if (contactInfo == null) {
                    contactInfo = new ContactsInfo();
                }
                if (!isNormalLimitReached()) {
                    contactInfo.setIsHaveAuthorityNormal(true);
                } else {
                    contactInfo.setIsHaveAuthorityNormal(false);
                    if (!isEmergencyLimitReached()) {
                        contactInfo.setIsHaveAuthorityEmergency(true);
                    } else {
                        contactInfo.setIsHaveAuthorityEmergency(false);
                        if (!isMonitorLimitReached()) {
                            contactInfo.setIsHaveAuthorityMonitor(true);
                        }
                    }
                }
                // The switches are synced here because the earlier sync ran only if contactInfo
                // was non-null before this method created it.
                normalSwitch.setSelected(contactInfo.isHaveAuthorityNormal());
                emergencySwitch.setSelected(contactInfo.isHaveAuthorityEmergency());
                monitorSwitch.setSelected(contactInfo.isHaveAuthorityMonitor());
            } else {
                setToolbarTitle(R.string.edit_contacts);
                // Delete is offered only for an existing contact.
                findViewById(R.id.btn_delete_contacts).setVisibility(View.VISIBLE);
            }
            TextView nextStepBtn = (TextView) findViewById(R.id.tv_toolbar_next_step);
            if (nextStepBtn != null) {
                nextStepBtn.setVisibility(View.VISIBLE);
                nextStepBtn.setText(R.string.confirm);
                nextStepBtn.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // submitContact validates the input and saves, or shows a toast and stops.
                        submitContact();
                    }
                });
            }
        } else {
            setToolbarTitle(R.string.contact_info);

            // With the view disabled, the switches cannot be toggled, so their click handlers stay
            // inert for non-admins.
            nicknameEdit.setEnabled(false);
            phoneEdit.setEnabled(false);
            shortNumberEdit.setEnabled(false);
            shortNumberEdit.setHint(R.string.not_set);
            normalSwitch.setEnabled(false);
            emergencySwitch.setEnabled(false);
            monitorSwitch.setEnabled(false);
        }

        monitorLayout = (LinearLayout) findViewById(R.id.monitor_ll);
        emergencyLayout = (LinearLayout) findViewById(R.id.switch_emergency_ll);
        ProductModel product = ProductManager.getCurrentProduct();
        // The emergency and monitor rows are hidden when the product has a robot or the app
        // reports Germany; the switches keep their state, and saveContact still reads it.
        if ((product != null && product.isHasRobot())||WatchApplication.getInstance().isInGermany()){
            monitorLayout.setVisibility(View.GONE);
            emergencyLayout.setVisibility(View.GONE);
        }else {
            monitorLayout.setVisibility(View.VISIBLE);
            emergencyLayout.setVisibility(View.VISIBLE);
        }


        //加载头像
        if (contactInfo != null) {
            // A null URL is mapped to "" so that isModified sees no change when no image was
            // picked.
            headImageUrl = contactInfo.getHeadImageUrl() == null ? "" : contactInfo.getHeadImageUrl();

            // The default head image serves as the placeholder while the URL loads.
            ImageLoader
                    .with(this)
                    .load(headImageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.c)
                    .placeholder(R.drawable.headimage_default)
                    .into(headImageView);

        }

    }

    /**
     * 点击普通联系人开关事件
     */
    public void onClickIvSwitchNormal(View view) {
        // Turning the switch off is always allowed; turning it on only while under quota. Any
        // toggle clears emergency, and the emergency handler clears normal, so these handlers keep
        // the two mutually exclusive.
        if (view.isSelected() || !isNormalLimitReached()) {
            view.setSelected(!view.isSelected());
            if (emergencySwitch.isSelected()) {
                emergencySwitch.setSelected(false);
            }
        } else {
            // The quota number fills the placeholder in the hint string.
            ToastUtils.show(this, String.format(getString(R.string.normal_number_full_hint), normalNumberLimit));
        }
    }

    /**
     * 点击紧急联系人开关事件
     */
    public void onClickIvSwitchEmergency(View view) {
        // Mirrors the normal handler, but the emergency cap is the fixed 5 in
        // isEmergencyLimitReached.
        if (view.isSelected() || !isEmergencyLimitReached()) {
            view.setSelected(!view.isSelected());
            if (normalSwitch.isSelected()) {
                normalSwitch.setSelected(false);
            }
        } else {
            ToastUtils.show(this, R.string.emergency_number_cannot_above_5);
        }
    }

    /**
     * 点击监听联系人开关
     */
    public void onClickIvSwitchMonitor(View view) {
        // Monitor has no exclusion with the other two permissions. The quota is checked before any
        // toggle, whatever the switch's current state.
        if (isMonitorLimitReached()) {
            ToastUtils.show(this, R.string.monitor_number_cannot_above_5);
        } else {
            view.setSelected(!view.isSelected());
        }
    }

    /**
     * 点击删除联系人
     */
    public void onClickBtnDeleteContacts(View view) {
        // Removes the object from the shared list in place; RESULT_OK tells the launching activity
        // to refresh.
        AppManager.getInstance().getContactManager().getContactList().remove(contactInfo);
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * 普通联系人数量是否为上限
     *
     * @return true为达到上限
     */
    private boolean isNormalLimitReached() {
        // Counts the other contacts that have normal permission, then adds one for this contact.
        // Example: quota 3, two others normal: 2+1>3 is false, so allowed; three others: 4>3, so
        // reached. In create mode -1 matches no index, so every contact is counted.
        List<ContactsInfo> contactList = AppManager.getInstance().getContactManager().getContactList();
        int normalCount = 0;
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                if (i != contactIndex) {
                    if (contactList.get(i).isHaveAuthorityNormal()) {
                        normalCount++;
                    }
                }
            }
        }
        if (normalCount + 1 > normalNumberLimit) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 紧急联系人数量是否为上限
     *
     * @return true为达到上限
     */
    private boolean isEmergencyLimitReached() {
        // Same counting as the normal check but with a fixed cap: five other emergency contacts
        // give 6>5, so reached.
        List<ContactsInfo> contactList = AppManager.getInstance().getContactManager().getContactList();
        int emergencyCount = 0;
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                if (i != contactIndex) {
                    if (contactList.get(i).isHaveAuthorityEmergency()) {
                        emergencyCount++;
                    }
                }
            }
        }
        if (emergencyCount + 1 > 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 监听联系人数量是否为上限
     *
     * @return true为达到上限
     */
    private boolean isMonitorLimitReached() {
        // Same scheme for monitor permission, also capped at 5.
        List<ContactsInfo> contactList = AppManager.getInstance().getContactManager().getContactList();
        int monitorCount = 0;
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                if (i != contactIndex) {
                    if (contactList.get(i).isHaveAuthorityMonitor()) {
                        monitorCount++;
                    }
                }
            }
        }
        if (monitorCount + 1 > 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检测用户输入的联系人号码是否已经在联系人列表中
     *
     * @return true表示已经存在
     */
    private boolean isPhoneExists(String phone) {
        // Exact string match; the edited contact's own index is skipped, so saving an unchanged
        // phone is not treated as a duplicate.
        List<ContactsInfo> contactList = AppManager.getInstance().getContactManager().getContactList();
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                if (i != contactIndex) {
                    if (contactList.get(i).getPhone().equals(phone)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 根据联系人昵称返回联系人对象
     */
    private ContactsInfo findContactByName(String nickName) {
        // Unlike the exists checks, this does not skip contactIndex and returns the first contact
        // whose name matches, which may be the edited contact itself.
        List<ContactsInfo> contactList = AppManager.getInstance().getContactManager().getContactList();
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.get(i).getName().equals(nickName)) {
                    return contactList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * 检测用户输入的联系人昵称是否已经在联系人列表中
     *
     * @return true表示已经存在
     */
    private boolean isNameExists(String nickName) {
        // Skips the edited contact, so keeping its own name does not trigger the duplicate dialog.
        List<ContactsInfo> contactList = AppManager.getInstance().getContactManager().getContactList();
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                if (i != contactIndex) {
                    if (contactList.get(i).getName().equals(nickName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 提交用户输入的信息，创建或编辑联系人
     */
    private void submitContact() {
        // Checks run in order and the first failure shows a toast and returns. The 6-character
        // nickname cap applies only when containsChinese is true: a 7-character name with Chinese
        // is rejected, a 7-character ASCII name passes.
        String nickName = nicknameEdit.getText().toString();
        if (TextUtils.isEmpty(nickName)) {
            ToastUtils.show(this, R.string.contacts_nickname_cannot_be_empty);
            return;
        } else if (InputValidator.containsChinese(nickName) && (nickName.length() > 6)) {//中文最多6字
            ToastUtils.show(this, R.string.contacts_nickname_cannot_over_6);
            return;
        }

        // Phone must be non-empty, at least 2 characters, valid, and not used by another contact.
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(this, R.string.phone_number_cannot_be_empty);
            return;
        } else if (phone.length() < 2 || !InputValidator.isValidPhone(phone)) {
            ToastUtils.show(this, R.string.contact_phone_must_long_than_2_and_valid);
            return;
        } else if (isPhoneExists(phone)) {
            ToastUtils.show(this, R.string.phone_num_already_exist);
            return;
        }

        // Short number is optional: empty passes, otherwise it must be 2 to 6 characters and pass
        // isValidShortNumber, so "1" is rejected.
        String shortNumber = shortNumberEdit.getText().toString();
        if (!TextUtils.isEmpty(shortNumber) && (shortNumber.length() < 2 || shortNumber.length() > 6 || !InputValidator.isValidShortNumber(shortNumber))) {
            ToastUtils.show(this, R.string.short_number_must_between_2_and_6);
            return;
        }
        // At least one permission must be selected.
        if (!emergencySwitch.isSelected() && !normalSwitch.isSelected() && !monitorSwitch.isSelected()) {
            ToastUtils.show(this, R.string.please_select_auth);
            return;
        }

        // 昵称重复提示确认弹窗
        if (isNameExists(nickName)) {
            // 弹窗提示
            new CommonDialog.AlertDialogBuilder(this).setCancelable(false)
                    .setTitle(R.string.hint).setMessage(R.string.contact_repeat_nick_name_hint)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving writes into the contact that already has this nickname;
                            // saveContact also finishes the activity.
                            saveContact(true);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            // No name clash, so the values go into contactInfo itself.
            saveContact(false);
        }
    }

    /**
     * @param available 重复昵称覆盖 true,不重复昵称 false
     */
    private void saveContact(boolean available) {
        // In edit mode with nothing changed, the activity closes without setResult, so the caller
        // receives the default RESULT_CANCELED.
        if (contactIndex >= 0) {
            boolean isModified = isModified();
            if (!isModified) {
                finish();
                return;
            }
        }
        // With available true, the values go into the first contact found by nickname; contactInfo
        // is left unchanged and nothing is added to the list.
        if (available) {
            ContactsInfo info = findContactByName(nicknameEdit.getText().toString());
            info.setName(nicknameEdit.getText().toString());
            info.setPhone(phoneEdit.getText().toString());
            info.setShortNumber(shortNumberEdit.getText().toString());
            info.setIsHaveAuthorityEmergency(emergencySwitch.isSelected());
            info.setIsHaveAuthorityNormal(normalSwitch.isSelected());
            info.setIsHaveAuthorityMonitor(monitorSwitch.isSelected());
            info.setHeadImageUrl(headImageUrl);
        } else {
            contactInfo.setName(nicknameEdit.getText().toString());
            contactInfo.setPhone(phoneEdit.getText().toString());
            contactInfo.setShortNumber(shortNumberEdit.getText().toString());
            contactInfo.setIsHaveAuthorityEmergency(emergencySwitch.isSelected());
            contactInfo.setIsHaveAuthorityNormal(normalSwitch.isSelected());
            contactInfo.setIsHaveAuthorityMonitor(monitorSwitch.isSelected());
            contactInfo.setHeadImageUrl(headImageUrl);

            // Only create mode appends; in edit mode the changes stay on the object returned by
            // getContact.
            if (contactIndex == -1) {
                AppManager.getInstance().getContactManager().getContactList().add(contactInfo);
            }
        }
        // No data intent; the caller learns only that something was saved.
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * 获取图片选择器回传值
     *
     * @param requestCode 请求码,
     * @param resultCode  结果码,正常返回为-1
     * @param data        携带数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reply without data is ignored even when the result is OK, because the URL can only
        // come from the intent.
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK && requestCode == headImageRequestCode) {
            // The new URL differs from the stored one, so isModified now reports a change and back
            // will prompt.
            headImageUrl = data.getStringExtra(headImageUrlKey);
            ImageLoader
                    .with(this)
                    .asBitmap()
                    .load(headImageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.c)
                    .placeholder(R.drawable.headimage_default)
                    .into(headImageView);
        }

    }

    @Override
    public void onBackPressed() {
        String msg;
        // Edit mode without changes closes at once; edit mode with changes, and create mode always
        // (even with empty fields), ask for confirmation first.
        if (contactIndex >= 0) {
            boolean isModified = isModified();
            if (!isModified) {
                finish();
                return;
            } else {
                msg = getString(R.string.give_up_modified_contact_confirm);
            }
        } else {
            msg = getString(R.string.give_up_new_contact_confirm);
        }

        // 弹窗提示
        new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hint).setMessage(msg).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Discarding is safe for the data because contact fields are written only in
                // saveContact.
                finish();
            }
        }).show();
    }

    /**
     * Returns false when contactInfo is null; otherwise any difference in URL, text or switches
     * counts. Text is compared as is with the stored values, so a stored null short number against
     * an empty field gives "".equals(null) false, which counts as modified.
     */
    private boolean isModified() {
        boolean isModified = false;
        if (contactInfo != null) {
            isModified = !(headImageUrl.equals(contactInfo.getHeadImageUrl() == null ? "" : contactInfo.getHeadImageUrl()))
                    || !nicknameEdit.getText().toString().equals(contactInfo.getName())
                    || !phoneEdit.getText().toString().equals(contactInfo.getPhone())
                    || !shortNumberEdit.getText().toString().equals(contactInfo.getShortNumber())
                    || normalSwitch.isSelected() != contactInfo.isHaveAuthorityNormal()
                    || emergencySwitch.isSelected() != contactInfo.isHaveAuthorityEmergency()
                    || monitorSwitch.isSelected() != contactInfo.isHaveAuthorityMonitor();
        }
        return isModified;
    }

}
