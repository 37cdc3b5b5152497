/*
 * Shows the current watch's contacts and lets an admin add or edit entries and upload the edited
 * list. On create it subscribes to the contacts manager's observable and calls loadContacts. After
 * a successful load, loadAdminInfo fetches the admin's phone, and refreshContacts sorts the list
 * with the admin first and redraws it. Rows and the add button open ContactsSetActivity with
 * request code 3; an OK result marks the list modified, so onResume redraws and Back asks before
 * leaving. The Update action uploads only after a successful load.
 */
package com.obsalin.watch2.Iflytek.UI.Contacts;

import android.app.Activity;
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
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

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
  private LoadingDialog progressDialog;

  private ContactsAdapter contactsAdapter;

  /**
   * Set by an OK result from the editor and cleared after a successful save; it drives the redraw
   * in onResume and the confirmation on Back.
   */
  private boolean contactsModified = false;

  /**
   * Empty until loadAdminInfo succeeds; the comparator and the adapter both use it to single out
   * the admin's entry.
   */
  String adminPhone = "";
  /**
   * True only after the contacts request succeeded, so Update does nothing before the first load
   * or after a failed one.
   */
  private boolean canSave = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contacts_activity);

    AppManager.getInstance().getContactsManager().attach(this);
    setToolbarTitle(R.string.device_contacts);

    RecyclerView contactsRecyclerView = (RecyclerView) findViewById(R.id.rv_contacts);
    if (contactsRecyclerView != null) {
      contactsRecyclerView.setHasFixedSize(true);
      contactsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
      contactsRecyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

      // Starts without data; refreshContacts supplies the sorted list later.
      contactsAdapter = new ContactsAdapter(null);
      contactsAdapter.setOnItemClickListener(new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
          Intent intent = new Intent(ContactsActivity.this, ContactsSetActivity.class);
          // Both the contact id and its row position are passed, and the same request code 3 is
          // used for adding, so onActivityResult treats edits and additions alike.
          intent.putExtra("INTENT_KEY_CONTACTS_ID", contactsAdapter.getItem(position).getId());
          intent.putExtra("INTENT_KEY_CONTACT_INDEX", position);
          startActivityForResult(intent, 3);
        }
      });
      contactsRecyclerView.setAdapter(contactsAdapter);
    }

    Button addContactsButton = (Button) findViewById(R.id.btn_add_contacts);
    if (addContactsButton != null) {
      WatchInfo watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatchInfo();
      // Non-admins get neither the add button nor the Update action.
      if (watchInfo != null && watchInfo.isAdmin()) {
        addContactsButton.setVisibility(View.VISIBLE);

        TextView updateButton = (TextView) findViewById(R.id.tv_toolbar_next_step);
        if (updateButton != null) {
          updateButton.setVisibility(View.VISIBLE);
          updateButton.setText(R.string.update);
          View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              if (canSave) {
                saveContacts();
              }
            }
          };
          updateButton.setOnClickListener(onClickListener);
        }
      }
    }

    // Each emission from the manager's observable re-sorts and redraws the list; the subscription
    // is stored under this activity's toString() so onDestroy can remove it by the same key.
    Subscription subscription = AppManager.getInstance().getContactsManager().getContactsObservable().subscribe(new Action1<Integer>() {
      @Override
      public void call(Integer integer) {
        refreshContacts();
      }
    });
    SubscriptionManager.add(toString(), subscription);

    loadContacts();
  }

  @Override
  protected void onDestroy() {
    SubscriptionManager.remove(toString());
    super.onDestroy();
    // After teardown, the manager's shared contacts list is set to null.
    AppManager.getInstance().getContactsManager().setContactsList(null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Redraws when returning from the editor after an edit or addition.
    if (contactsModified) {
      refreshContacts();
    }
  }

  @Override
  public void onBackPressed() {
    if (this.contactsModified) {
      // Confirm leaves without uploading the edits, and Cancel keeps the user on this screen.
      new CommonDialog.AlertDialogBuilder(this).
          setTitle(R.string.hint).
          setMessageText(getString(R.string.save_contacts_confirm)).
          setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          }).
          setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
              finish();
            }
          }).
          show();
    } else {
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only OK results from the editor count; the returned data is not read.
    if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
      this.contactsModified = true;
    }
  }

  public void onClickTvAddContacts(View view) {
    // isContactsFull is consulted only once a list exists, so before the first load the add screen
    // always opens.
    if (AppManager.getInstance().getContactsManager().getContactsList() != null &&
            AppManager.getInstance().getContactsManager().isContactsFull()) {
      ToastUtils.show(this, R.string.contacts_number_cannot_above);
    } else {
      Intent intent = new Intent(this, ContactsSetActivity.class);
      intent.putExtra("INTENT_KEY_CONTACTS_ID", "-1");                //-1 means add contacts
      startActivityForResult(intent, 3);
    }
  }

  private void refreshContacts() {
    List<ContactsInfo> contactsInfoList = AppManager.getInstance().getContactsManager().getContactsList();
    // Collections.sort reorders the manager's own list in place, so the manager sees the same
    // order as the adapter.
    Collections.sort(contactsInfoList, contactComparator);
    contactsAdapter.setContacts(contactsInfoList);
    contactsAdapter.notifyDataSetChanged();
  }

  // The admin's number comes first, the rest are ordered by name
  Comparator<ContactsInfo> contactComparator = new Comparator<ContactsInfo>() {
    // A contact whose phone equals adminPhone sorts before the other one; otherwise names are
    // compared.
    public int compareContacts(ContactsInfo contactsInfo1, ContactsInfo contactsInfo2) {
      if (contactsInfo1.getPhone().equals(adminPhone))
        return -1;
      else if (contactsInfo2.getPhone().equals(adminPhone))
        return 1;
      // A Collator for Locale.CHINA orders names by that locale's rules instead of by raw
      // character codes; a new instance is fetched on every comparison.
      Collator c = Collator.getInstance(Locale.CHINA);
      return c.compare(contactsInfo1.getName(), contactsInfo2.getName());
    }

    @Override
    public int compare(ContactsInfo contactsInfo1, ContactsInfo contactsInfo2) {
      return compareContacts(contactsInfo1, contactsInfo2);
    }
  };

  private void loadContacts() {
    final RequestTask task = new RequestTask();
    task.callbacks.add(new RequestCallback() {
      @Override
      public void onStateChanged() {
        // On success the loading dialog stays open and the flow moves on to loadAdminInfo, which
        // reuses the same dialog field and dismisses it when done; on failure it is dismissed
        // here.
        if (task.state == OurRequest.ResRequestState.Getting) {
          progressDialog = LoadingDialogs.show(ContactsActivity.this, progressDialog);
        } else if (task.isFinished()) {
          if (task.resultCode == 10000) {
            canSave = true;
            loadAdminInfo();
          } else{
            canSave = false;
            LoadingDialogs.dismiss(progressDialog);
            ToastUtils.showError(ContactsActivity.this, R.string.get_contacts_fail, task.resultCode);
          }
        }
      }
    });
    AppManager.getInstance().getContactsManager().requestContacts(task);
  }

  private void saveContacts() {
    // The dialog is shown before the request starts, so the callback only has to handle the
    // finished state.
    progressDialog = LoadingDialogs.show(this, progressDialog);
    final RequestTask task = new RequestTask();
    task.callbacks.add(new RequestCallback() {
      @Override
      public void onStateChanged() {
        if (task.state != OurRequest.ResRequestState.Getting && task.isFinished()) {
          LoadingDialogs.dismiss(progressDialog);
          if (task.resultCode == 10000) {
            // The list is redrawn and the modified flag cleared, so Back no longer asks for
            // confirmation.
            refreshContacts();
            ContactsActivity.this.contactsModified = false;
            Toast.makeText(ContactsActivity.this,
                ContactsActivity.this.getString(R.string.save_contacts_success),
                Toast.LENGTH_SHORT).show();
          } else {
            // An empty message means the code is not one of the limit errors, and the generic
            // error toast is shown instead.
            String errorDesc = getSaveErrorMessage(task.resultCode, task.result);
            if (!TextUtils.isEmpty(errorDesc)) {
              new CommonDialog.AlertDialogBuilder(ContactsActivity.this).
                  setTitle(R.string.save_contacts_fail).
                  setMessageText(errorDesc + String.format("[%1$s]", String.valueOf(task.resultCode))).
                  setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      dialogInterface.dismiss();
                    }
                  }).
                  show();
            } else {
              ToastUtils.showError(ContactsActivity.this, R.string.save_contacts_fail, task.resultCode);
            }
          }
        }
      }
    });
    AppManager.getInstance().getContactsManager().uploadContacts(task);
  }

  /**
   * Four result codes each map to a message format, and the server's limit value fills it; any
   * other code gives an empty string.
   */
  private String getSaveErrorMessage(int code, Map<String, Object> result) {
    String format = "";
    switch (code) {
      case 32201:
        format = getString(R.string.contacts_error_contacts_out_bounds);
        break;
      case 32203:
        format = getString(R.string.contacts_error_emergency_contacts_out_bounds);
        break;
      case 32204:
        format = getString(R.string.contacts_error_monitor_contacts_out_bounds);
        break;
      case 32205:
        format = getString(R.string.contacts_error_friend_contacts_out_bounds);
        break;
      default:
        return "";
    }
    // The limit is read from the response's result map under the key "limit" and must be an
    // Integer.
    return String.format(format, Integer.valueOf(((Integer) result.get("limit"))));
  }

  private void loadAdminInfo() {
    final RequestTask task = new RequestTask();
    task.callbacks.add(new RequestCallback() {
      @Override
      public void onStateChanged() {
        if (task.state == OurRequest.ResRequestState.Getting) {
          progressDialog = LoadingDialogs.show(ContactsActivity.this, progressDialog);
        } else if (task.isFinished()) {
          LoadingDialogs.dismiss(progressDialog);
          if (task.resultCode == 10000) {
            // The "phone" entry is the one that fetchAdminInfo's own callback places in
            // task.result.
            adminPhone = (String) task.result.get("phone");
            contactsAdapter.setAdminPhone(adminPhone);

            // Redrawing after the admin's phone is known puts the admin first; if this request
            // fails, nothing is redrawn from here.
            refreshContacts();
          }
        }
      }
    });
    fetchAdminInfo(task);
  }

  /**
   * Configures a GET for the current watch id and adds a callback that parses the response into
   * task.result; loadAdminInfo reads that map, so it relies on this parsing having run when it
   * sees the finished state.
   */
  public void fetchAdminInfo(final RequestTask task) {
    task.url = "https://service.example/watch/admininfo";
    task.params = new HashMap<>();
    task.params.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
    task.method = OurRequest.ResRequestMethod.Get;
    task.callbacks.add(new RequestCallback() {
      @Override
      public void onStateChanged() {
        // The response goes through the user manager's handleResponse first, and resultCode is
        // checked after that call.
        AppManager.getInstance().getUserManager().handleResponse((OurRequest) task);
        if (task.resultCode == 10000) {
          JSONObject object = JSON.parseObject(task.response);
          String userName = object.getString("user_name");
          String adminPhone = object.getString("phone");

          // A fresh map replaces any earlier result and holds only the user name and the phone
          // from the JSON body.
          task.result = new HashMap<>();
          task.result.put("user_name", userName);
          task.result.put("phone", adminPhone);
        }
      }
    });
    // The request is sent only after both callbacks are registered on the task.
    AppManager.getInstance().getRequestManager().sendRequest(task);
  }
}
