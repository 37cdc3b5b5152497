/*
 * Lists the current watch's contacts and lets an admin add or edit them and then upload the edited
 * list. On creation it fetches the contacts and, only if that succeeds, fetches the admin's phone,
 * with both requests sharing one loading dialog. The adapter is refilled from the model's editable
 * contacts, sorted with the admin first and then by Chinese collation, whenever the model's change
 * subject emits, when the admin phone arrives, on resume with pending changes, and after an
 * upload. Editing happens in ContactsSetActivity (request 3); an OK result marks unsaved changes,
 * which the titlebar button uploads through removeContact, and leaving with changes pending asks
 * for confirmation.
 */
package com.obdalor.cn.UI.Contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

public class ContactsActivity extends BaseActivity {

  /**
   * 数据是否有修改
   */
  private boolean hasUnsavedChanges = false;

  /**
   * adapter
   */
  private ContactsAdapter contactsAdapter;

  /**
   * One dialog instance is shared by all requests; LoadingDialogHelper.show receives the previous
   * instance and returns the one to keep.
   */
  private LoadingDialog loadingDialog;

  /**
   * Filled by loadAdminPhone and used both by the comparator and for the adapter's highlighted
   * phone.
   */
  String adminPhone= "";

  /**
   * Set from whether loadContactList succeeded; the titlebar action is ignored while it is false.
   */
  private boolean isAdmin = false;

  /**
   * 比较联系人
   */
  Comparator<ContactsInfo> contactComparator = new Comparator<ContactsInfo>() {
    @Override
    public int compare(ContactsInfo o1, ContactsInfo o2) {
      // A contact whose phone equals adminPhone sorts first; all others are ordered by a Collator
      // for Locale.CHINA on their names.
      if (o1.getPhone().equals(adminPhone)) {
        return -1;
      } else if (o2.getPhone().equals(adminPhone)) {
        return 1;
      } else {
        return Collator.getInstance(Locale.CHINA).compare(o1.getName(), o2.getName());
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contacts);
    AppManager.getInstance().getContactsModel().refreshMaxContactNum(this);
    setTitleResId(R.string.contacts);

    RecyclerView rvContacts = (RecyclerView) findViewById(R.id.rv_contacts);
    if (rvContacts != null) {
      rvContacts.setHasFixedSize(true);
      rvContacts.setLayoutManager(new LinearLayoutManager(this));
      rvContacts.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
      // Starts with no list; syncUserInfo supplies the sorted contacts later.
      contactsAdapter = new ContactsAdapter(null);
      contactsAdapter.setOnItemClickListener(new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
          Intent intent = new Intent(ContactsActivity.this, ContactsSetActivity.class);
          // position indexes the sorted list held by the adapter, so the id and the index refer to
          // the same contact.
          intent.putExtra("INTENT_KEY_CONTACTS_ID", contactsAdapter.getContact(position).getId());
          intent.putExtra("INTENT_KEY_CONTACT_INDEX", position);

          startActivityForResult(intent, 3);
        }
      });
      rvContacts.setAdapter(contactsAdapter);
    }
    Button btnAddContacts = (Button) findViewById(R.id.btn_add_contacts);
    if (btnAddContacts != null) {
      WatchInfo relation = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
      // The add button and the titlebar action are shown only when watch info exists and marks the
      // user as admin.
      if (relation != null && relation.isAdmin()) {
        btnAddContacts.setVisibility(View.VISIBLE);
        TextView tvOption = (TextView) findViewById(R.id.tv_titlebar_right);
        if (tvOption != null) {
          tvOption.setVisibility(View.VISIBLE);
          tvOption.setText(R.string.delete);
          tvOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (!isAdmin) {
                return;
              }
              removeContact();
            }
          });
        }
      }
    }

    // Each emission from the model refreshes the list; the subscription is stored under this
    // activity's toString key and released in onDestroy.
    Subscription subscribe = AppManager.getInstance().getContactsModel().getChangeSubject()
        .subscribe((new Action1<Integer>() {
          @Override
          public void call(Integer data) {
            syncUserInfo();
          }
        }));
    SubscriptionManager.addSubscription(toString(), subscribe);
    loadContactList();
  }



  @Override
  protected void onDestroy() {
    SubscriptionManager.unsubscribeAll(toString());
    super.onDestroy();
    AppManager.getInstance().getContactsModel().setContacts((List<ContactsInfo>) null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // onActivityResult runs before onResume, so returning from an edit with OK already set the
    // flag and the list refreshes here.
    if (hasUnsavedChanges) {
      syncUserInfo();
    }
  }

  @Override
  public void onBackPressed() {
    // With pending changes, cancel keeps the user on the screen and ignore leaves without
    // uploading.
    if (hasUnsavedChanges) {
      new CustomDialog.Builder(this)
          .setTitle(R.string.tips)
          .setMessage(getString(R.string.data_changed_not_saved_back))
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .setPositiveButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              finish();
            }
          })
          .show();
    } else {
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an OK result from the edit screen marks changes; a cancelled edit leaves the flag as it
    // was.
    if (requestCode == 3 && resultCode == RESULT_OK) {
      hasUnsavedChanges = true;
    }
  }

  public void onClickTvAddContacts(View view) {
    // The full check runs only once contacts are loaded; otherwise the add screen opens
    // regardless.
    if (AppManager.getInstance().getContactsModel().getContacts() != null &&AppManager.getInstance().getContactsModel().isContactsFull()) {
      ErrorDialogs.showErrorRes(this, R.string.contacts_full);
    } else {
      Intent intent = new Intent(this, ContactsSetActivity.class);
      // Passes "-1" in place of a contact id and sends no index extra.
      intent.putExtra("INTENT_KEY_CONTACTS_ID", "-1");
      startActivityForResult(intent, 3);
    }
  }

  private void syncUserInfo() {
    // The model's editable list is sorted in place and then given to the adapter.
    List<ContactsInfo> contacts = AppManager.getInstance().getContactsModel().getEditableContacts();
    Collections.sort(contacts, contactComparator);
    contactsAdapter.setContacts(contacts);
    contactsAdapter.notifyDataSetChanged();
  }

  /////////////// 业务请求 begin ///////////////////
  private void loadContactList() {
    final LongTimeoutRequest request = new LongTimeoutRequest();
    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        if (request.state == OurRequest.ResRequestState.Getting) {
          loadingDialog = LoadingDialogHelper.show(ContactsActivity.this, loadingDialog);
        } else if (request.isFinished()) {
          if (request.statusCode == 10000) {
            isAdmin=true;
            // On success the loading dialog stays open; loadAdminPhone dismisses it when its own
            // request finishes.
            loadAdminPhone();
          } else {
            isAdmin=false;
            LoadingDialogHelper.dismiss(loadingDialog);
            ErrorDialogs.showErrorCode(ContactsActivity.this, R.string.getting_data, request.statusCode);
          }
        }
      }
    });
    AppManager.getInstance().getContactsModel().fetchContacts(request);
  }

  private void removeContact() {
    // The dialog is shown before sending, so the Getting branch below has nothing to do.
    loadingDialog = LoadingDialogHelper.show(this, loadingDialog);
    final LongTimeoutRequest request = new LongTimeoutRequest();

    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        if (request.state == OurRequest.ResRequestState.Getting) {
        } else if (request.isFinished()) {
          LoadingDialogHelper.dismiss(loadingDialog);
          if (request.statusCode == 10000) {
            syncUserInfo();
            // Clearing the flag after a successful upload stops the back-press prompt.
            hasUnsavedChanges = false;
            Toast.makeText(ContactsActivity.this, getString(R.string.remove_operation_confirmed), Toast.LENGTH_SHORT).show();
          } else {
            // The four codes known to getErrorMessage get a specific message with the code
            // appended in brackets; any other code falls back to the generic error dialog.
            String message = getErrorMessage(request.statusCode, request.extras);
            if (!TextUtils.isEmpty(message)) {
              new CustomDialog.Builder(ContactsActivity.this)
                  .setTitle(R.string.recover_default_settings)
                  .setMessage(message + String.format("[%1$s]", String.valueOf(request.statusCode)))
                  .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  }).show();
            } else {
              ErrorDialogs.showErrorCode(ContactsActivity.this, R.string.recover_default_settings, request.statusCode);
            }
          }
        }
      }
    });
    AppManager.getInstance().getContactsModel().uploadContacts(request);
  }

  /**
   * Maps codes 32201, 32203, 32204 and 32205 to format strings filled with the integer under
   * "limit" in extras; for example 32203 with a limit of 10 formats contacts_error_max_count with
   * 10. Any other code returns "", which callers treat as "no specific message".
   */
  private String getErrorMessage(int statusCode, Map<String, Object> extras) {
    String errorMessage = "";
    switch (statusCode) {
      case 32201:
        errorMessage = getString(R.string.contacts_error_set_profile);
        break;
      case 32203:
        errorMessage = getString(R.string.contacts_error_max_count);
        break;
      case 32204:
        errorMessage = getString(R.string.contacts_error_one_phone_number_count);
        break;
      case 32205:
        errorMessage = getString(R.string.contacts_error_phone_exist);
        break;
    }
    if (!TextUtils.isEmpty(errorMessage)) {
      // Used only for the four codes above, and expects extras to hold an Integer under "limit".
      int count = (int) extras.get("limit");
      return String.format(errorMessage, count);
    } else {
      return "";
    }
  }

  /**
   * 获取管理员电话
   */
  private void loadAdminPhone() {
    final LongTimeoutRequest request = new LongTimeoutRequest();
    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        if (request.state == OurRequest.ResRequestState.Getting) {
          loadingDialog = LoadingDialogHelper.show(ContactsActivity.this, loadingDialog);
        } else if (request.isFinished()) {
          LoadingDialogHelper.dismiss(loadingDialog);
          if (request.statusCode == 10000) {
            // Reads the phone that requestAdminInfo's listener put into extras.
            adminPhone = (String) request.extras.get("phone");
            contactsAdapter.setSelectedPhone(adminPhone);
            syncUserInfo();
          }
        }
      }
    });
    requestAdminInfo(request);
  }
  /**
   * Builds a GET request carrying the current watch id and adds its own listener, which applies
   * the result to the user model and, on 10000, parses user_name and phone from the JSON response
   * into a new extras map.
   */
  public void requestAdminInfo(final LongTimeoutRequest request) {
    request.url = "https://api.example/watch/admininfo";
    request.params = new HashMap<String, String>();
    request.params.put("watchid",
            AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
    request.method = OurRequest.ResRequestMethod.Get;

    // 回复
    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        AppManager.getInstance().getUserModel().applyResult((OurRequest) request);

        // 回复响应状态码
        if (request.statusCode == 10000) {
          JSONObject jsonObject = JSON.parseObject(request.response);
          String userName = jsonObject.getString("user_name");
          String phone =  jsonObject.getString("phone");
          // Replaces any existing extras, so only these two keys are available to later readers.
          request.extras = new HashMap<String, Object>();
          request.extras.put("user_name", userName);
          request.extras.put("phone", phone);
        }
      }
    });

    AppManager.getInstance().getRequestManager().enqueue(request);
  }
  /////////////// 业务请求 end ///////////////////
}
