/*
 * Lets the user ask the watch to place a monitoring call, provided the user's own phone matches a
 * contact that holds monitor authority. onCreate wires a list of authorized contacts, subscribes
 * to the contacts model's change stream and fetches the contacts. Each change fetches admin info
 * and rebuilds the list and status text; a successful admin reply stores the admin's name and
 * phone and rebuilds them again. The button sends the monitor request to monitorContact, which the
 * rebuild chooses. All three requests share one loading dialog field to show progress.
 */
package com.obdalor.cn.UI.Call;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.ListDividerDecoration;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.PhoneMatcher;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class CallMonitorActivity extends BaseActivity {


    private TextView statusText;
    private Button actionButton;
    private LoadingDialog loadingDialog;

    RecyclerView recyclerView;
    private ContactAdapter adapter;

    private ContactsInfo monitorContact;
    private String contactName;
    private String contactPhone;
    /**
     * The same list instance the adapter reads. It is only cleared and refilled, never reassigned,
     * so notifyDataSetChanged shows the new rows.
     */
    private List<ContactsInfo> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_monitor);
        setTitleResId(R.string.call_remote_monitor);
        statusText = findViewById(R.id.text_view_status);
        actionButton = findViewById(R.id.button);

        recyclerView= findViewById(R.id.recycler_view);
         //设置分隔符
         recyclerView.addItemDecoration(new ListDividerDecoration(this,1,true));
        adapter = new ContactAdapter(this,contacts);
        if(recyclerView!=null){
            //提高了RecyclerView的性能
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }



        // Keyed by this activity's toString so onDestroy can drop these subscriptions. The emitted
        // integer is ignored; each emission triggers both the admin lookup and an immediate
        // rebuild.
        SubscriptionManager.addSubscription(this.toString(),
                AppManager.getInstance().getContactsModel().getChangeSubject()
                        .subscribe(new Action1<Integer>() {
                            @Override
                            public void call(Integer integer) {
                                fetchPhoneInfo();
                                syncUserInfo();
                            }
                        }));
        // Its callback handles only the dialog and errors; the list itself is rebuilt in
        // syncUserInfo.
        fetchMonitorList();
    }

    @Override
    protected void onDestroy() {
        // Uses the same key as the subscription made in onCreate.
        SubscriptionManager.unsubscribeAll(this.toString());
        super.onDestroy();
    }

    /**
     * Does nothing unless the matched contact has monitor authority, so a tap on the grey button
     * changes nothing.
     */
    public void onClickBtnStartMonitor(View view){
        String monitorPhone = null;
        if(monitorContact != null && monitorContact.isHaveAuthorityMonitor()) {
            monitorPhone = monitorContact.getPhone();
        }

        if(monitorPhone != null) {
            startMonitor(monitorPhone);
        }
    }

    /**
     * This is private, so BaseActivity.onResume never reaches it; it runs from the change
     * subscription and again after admin info arrives.
     */
    private void syncUserInfo() {
        List<ContactsInfo> infoList = AppManager.getInstance().getContactsModel().getContacts();
        // Rebuilt from scratch on every run, so a contact that lost authority disappears and the
        // selection is recomputed.
        contacts.clear();
        monitorContact = null;

        //设置是否可见
        recyclerView.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);

        boolean isFamilyCanAuth = false;
        if(infoList != null && !infoList.isEmpty()){
            for (ContactsInfo contactsInfo : infoList) {
                if(contactsInfo.isHaveAuthorityMonitor()) {
                    //初始化RecycleView联系人列表。
                    contacts.add(contactsInfo);
                }
                // The first contact whose phone suffix-matches the user's is kept, unless a later
                // match has authority and the kept one does not. Example: [A same phone without
                // authority, B other phone with authority, C same phone with authority] lists B
                // and C; it picks A, then replaces A with C, so isFamilyCanAuth ends true.
                String contactPhone = contactsInfo.getPhone();
                // Read again for each contact; the user's phone is the other side of the suffix
                // match.
                String userPhone = AppManager.getInstance().getUserModel().getUserInfo().getPhone();
                boolean samePhone = PhoneMatcher.isSuffixMatch(contactPhone, userPhone);

                //与当前用户号码相同的联系人，优先选择有监听权限的
                if(samePhone) {
                    if(monitorContact == null
                            ||(!monitorContact.isHaveAuthorityMonitor() && contactsInfo.isHaveAuthorityMonitor())) {
                        monitorContact = contactsInfo;
                        isFamilyCanAuth = monitorContact.isHaveAuthorityMonitor();
                    }
                }
            }
        }

        //设置可以监听的联系人列表。
        adapter.notifyDataSetChanged();


        //设置    statusText、actionButton等信息。
        String statusString = "";
        // True only when the selected matching contact has authority; the text then shows the
        // user's phone and the button gets the blue style.
        if(isFamilyCanAuth){//当前用户有监听权限
            statusString = String.format(getString(R.string.call_monitor_status_my_phone), AppManager.getInstance().getUserModel().getUserInfo().getPhone());

            //按钮设置为 可以操作。
            actionButton.setBackground(getResources().getDrawable(R.drawable.selector_btn_blue));
            actionButton.setTextColor(getResources().getColor(R.color.main_blue));
        } else {//当前用户无监听权限
            String prefixa = "";
            String prefixb = "";
            // prefixa names the matched contact that lacks authority, if any; prefixb names the
            // admin returned by fetchPhoneInfo.
            if(monitorContact != null) {
                prefixa = "(" + monitorContact.getName() + monitorContact.getPhone() + ")";
            }
            if(!TextUtils.isEmpty(contactPhone)) {
                if (TextUtils.isEmpty(contactName))
                    contactName = "";

                // Masks the middle of the admin phone: "13812345678" gives "138****5678", and with
                // no name the result is "(138****5678)". The phone needs at least four characters.
                prefixb = "(" + contactName + contactPhone.substring(0,3) + "****" + contactPhone.substring(contactPhone.length()-4,contactPhone.length()) + ")";
            }
            statusString = String.format(getString(R.string.call_monitor_status_prefix_b),prefixa,prefixb);
            actionButton.setBackground(getResources().getDrawable(R.drawable.selector_btn_gray));
            actionButton.setTextColor(getResources().getColor(R.color.disable_bg));
        }
        statusText.setText(statusString);
    }

    private void fetchMonitorList(){
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback fires on state changes: while Getting it shows the shared loading
                // dialog, and once finished it dismisses it. Any status other than 10000 shows an
                // error with that code.
                if(request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(CallMonitorActivity.this, loadingDialog);
                } else if(request.isFinished()){
                    LoadingDialogHelper.dismiss(loadingDialog);

                    if(request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(CallMonitorActivity.this, R.string.faild_to_fetch_contacts_info, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getContactsModel().fetchContacts(request);
    }

    /**
     * phone is final so the callback can put it into the confirmation text.
     */
    private void startMonitor(final String phone){
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if(request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(CallMonitorActivity.this, loadingDialog);
                } else if(request.isFinished()){
                    LoadingDialogHelper.dismiss(loadingDialog);

                    // On 10000 a dialog shows the phone followed by the instruction message, with
                    // a single Done button that closes it.
                    if(request.statusCode == 10000) {
                        String text = phone + CallMonitorActivity.this.getString(R.string.call_monitor_msg);
                        CustomDialog.Builder builder = new CustomDialog.Builder(CallMonitorActivity.this);
                        builder.setTitle(R.string.call_monitor_instruction);
                        builder.setMessage(text);
                        builder.setNegativeButton(R.string.Done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        ErrorDialogs.showErrorCode(CallMonitorActivity.this,R.string.call_monitor_failed,request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMiscModel().setCallToMonitor(request,phone);
    }

    /**
     * On success it stores user_name and phone from extras and rebuilds. As a result syncUserInfo
     * runs twice per contacts change, the first time with the previous admin values.
     */
    private void fetchPhoneInfo(){
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if(request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(CallMonitorActivity.this, loadingDialog);
                } else if(request.isFinished()){
                    LoadingDialogHelper.dismiss(loadingDialog);

                    if(request.statusCode == 10000) {
                        // A null phone here makes the rebuild skip prefixb.
                        contactName = (String)request.extras.get("user_name");
                        contactPhone = (String)request.extras.get("phone");
                        syncUserInfo();
                    } else {
                        ErrorDialogs.showErrorCode(CallMonitorActivity.this,R.string.failed_to_fetch_phone_info,request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMiscModel().requestAdminInfo(request);
    }
}
