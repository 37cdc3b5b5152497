/*
 * Lists either the stored messages of one category or the pending bind requests, and lets the user
 * open, delete or answer them. The category comes from the saved state or the launch intent, and
 * loadData rebuilds the items list from the model for that category. syncUserInfo reloads the list
 * and hands it to the adapter, and the row and button listeners read items at click time, so they
 * index the current list. Answers to bind requests and batch deletes go through LongTimeoutRequest
 * callbacks that drive a loading dialog. Events from the model's message and bind subjects trigger
 * a reload until onDestroy drops the subscriptions.
 */
package com.obdalor.cn.UI.Msg;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnButtonClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class MsgNotificationCategoryActivity extends BaseActivity {
    /**
     * Mixed list handed to the adapter: MsgInfo entries for message categories and BindRequestInfo
     * copies for category 100. Each loadData call replaces it with a new list.
     */
    private List<Object> items ;
    private MsgAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Selects what loadData shows: 0, 10, 20 and 50 load messages of that category, 100 loads bind
     * requests, and any other value leaves the list empty.
     */
    private int category;
    /**
     * View found under the delete-icon id; loadData shows it when there is something to clear and
     * hides it when the list is empty.
     */
    private ImageView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_msg);
        // A restored state takes priority over the intent, so the same category comes back after
        // recreation; onSaveInstanceState writes it under the same key.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INTENT_KEY_MSG_NOTIFICATION_CATEGORY")) {
                category = (Integer) savedInstanceState.getSerializable("INTENT_KEY_MSG_NOTIFICATION_CATEGORY");
            }

        } else {
            category = (Integer) getIntent().getSerializableExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY");
        }
        // Must be looked up before loadData, which sets its visibility.
        emptyView = (ImageView)findViewById(R.id.iv_delete_msg);
        // Loading before the adapter is built ensures items is non-null when MsgAdapter receives
        // it.
        loadData();
        RecyclerView monitorView = (RecyclerView) findViewById(R.id.cv_notification_msg);
        if (monitorView != null) {
            monitorView.setLayoutManager(new LinearLayoutManager(this));
            monitorView.setHasFixedSize(true);
            monitorView.addItemDecoration(new DividerItemDecoration(
                    this, 1));
            adapter = new MsgAdapter(this, items, 1);
            adapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Only message rows open a detail screen; bind-request rows respond through
                    // the button listeners instead.
                    if (items.get(position) instanceof MsgInfo) {
                        // Marks the message read in the shared model and hides the row's unread
                        // marker at once, without waiting for a reload.
                        AppManager.getInstance().getSharedDataModel().
                                markMsgRead(((MsgInfo) items.get(position)).getId());
                        view.findViewById(R.id.iv_have_viewed).
                                setVisibility(View.INVISIBLE);
                        // A message without location info opens the text detail screen and one
                        // with location info opens the map detail screen; both receive the MsgInfo
                        // as a serializable extra.
                        if (((MsgInfo) items.get(position)).getMsgLocationInfo() == null) {
                            Intent i = new Intent(MsgNotificationCategoryActivity.this, MsgNotificationTextDetailActivity.class);
                            i.putExtra("INTENT_KEY_MSG_INFO", (MsgInfo) items.get(position));
                            startActivity(i);
                        } else if (((MsgInfo)items.get(position)).getMsgLocationInfo() != null){
                            Intent i = new Intent(MsgNotificationCategoryActivity.this, MsgNotificationPositionDetailActivity.class);
                            i.putExtra("INTENT_KEY_MSG_INFO", (MsgInfo) items.get(position));
                            startActivity(i);
                        }

                    }

                }
            });
            adapter.setAgreeListener(new OnButtonClickListener() {
                @Override
                public void onButtonClick(View view, int position) {
                    // Agree sends action 1 and refuse below sends action 2, the same values the
                    // dialog buttons further down use.
                    handleBindRequest(((BindRequestInfo)items.get(position)).getId(), 1);
                }
            });
            adapter.setRefuseListener(new OnButtonClickListener() {
                @Override
                public void onButtonClick(View view, int position) {
                    handleBindRequest(((BindRequestInfo)items.get(position)).getId(), 2);
                }
            });
            // The cancel button does not answer directly. It opens a cancelable dialog that names
            // the user, watch and relation, and its reject and agree buttons send actions 2 and 1.
            adapter.setCancelListener(new OnButtonClickListener() {
                @Override
                public void onButtonClick(View view, int position) {
                    // Captured as final so the dialog buttons still answer this request even if
                    // items is replaced before a button is pressed.
                    final BindRequestInfo request = ((BindRequestInfo)items.get(position));
                    String message = String.format(getString(R.string.bind_request_dialog_message),
                            request.getUserName(),
                            request.getWatchName(),
                            request.getRelation());
                    CustomDialog.Builder builder = new CustomDialog.Builder(MsgNotificationCategoryActivity.this);
                    builder.setTitle(R.string.bind_request_dialog_title);
                    builder.setMessage(message);
                    builder.setNegativeButton(R.string.dialog_button_reject, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handleBindRequest(request.getId(), 2);
                        }
                    });
                    builder.setPositiveButton(R.string.dialog_button_agree, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handleBindRequest(request.getId(), 1);
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
            });
            monitorView.setAdapter(adapter);
        }


        // Any emission on either model subject rebuilds the list; the emitted integer is ignored.
        Subscription newMsgSubscription = AppManager.getInstance().getMsgModel().
                msgSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                syncUserInfo();
            }
        });
        // Both subscriptions are stored under this activity's toString key so onDestroy can
        // release them together.
        SubscriptionManager.addSubscription(this.toString(), newMsgSubscription);
        Subscription bindRequestSubscription = AppManager.getInstance().getMsgModel().
                bindSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                syncUserInfo();
            }
        });
        SubscriptionManager.addSubscription(this.toString(), bindRequestSubscription);
    }

    @Override
    protected void onDestroy() {
        // Releasing before super.onDestroy stops subject events from reloading a screen that is
        // being torn down.
        SubscriptionManager.unsubscribeAll(this.toString());
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored as a serializable Integer so the cast in onCreate matches on restore.
        savedInstanceState.putSerializable("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", category);
    }

    /**
     * For the message categories, confirming deletes every stored message of the category and
     * reloads. For category 100, confirming sends all pending bind requests for deletion. Any
     * other category does nothing.
     */
    public void onClickIvDeleteMsg(View view) {
        switch (category) {
            case 0:
            case 10:
            case 20:
            case 50:
                CustomDialog.Builder builder = new CustomDialog.Builder(MsgNotificationCategoryActivity.this);
                builder.setTitle(R.string.alertDialog_title);
                builder.setMessage(R.string.dialog_msg_delete_category);
                builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Deletes by the category this screen was opened with, read at click time.
                        AppManager.getInstance().getSharedDataModel().deleteMsgsByCategory(category);
                        syncUserInfo();

                    }
                });
                builder.show();
                break;
            case 100:
                builder = new CustomDialog.Builder(MsgNotificationCategoryActivity.this);
                builder.setTitle(R.string.alertDialog_title);
                builder.setMessage(R.string.dialog_msg_process_all_request);
                builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        batchHandleRequests();
                    }
                });
                builder.show();
                break;
             default:
                 break;

        }
    }

    /**
     * Rebuilds items and points the adapter at the new list. The null check covers events that
     * arrive when the RecyclerView was not found and no adapter was created.
     */
    private void syncUserInfo() {
        loadData();
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }



    private void loadData() {
        // A fresh list each time, so the list the adapter held before setItems is left unchanged.
        items = new ArrayList<Object>();
        List<BindRequestInfo> requestList = AppManager.getInstance().getMsgModel().getBindRequests();
        switch(category) {
            case 0:
                // Each category sets its own title resource. The delete view is shown first and
                // hidden again below if nothing was loaded.
                setTitleResId(2131755593);
                emptyView.setVisibility(View.VISIBLE);
                items.addAll(AppManager.getInstance().getSharedDataModel().loadMsgsByCategory(category));
                break;
            case 10:
                setTitleResId(2131755592);
                emptyView.setVisibility(View.VISIBLE);
                items.addAll(AppManager.getInstance().getSharedDataModel().loadMsgsByCategory(category));
                break;
            case 20:
                setTitleResId(2131755591);
                emptyView.setVisibility(View.VISIBLE);
                items.addAll(AppManager.getInstance().getSharedDataModel().loadMsgsByCategory(category));
                break;
            case 50:
                setTitleResId(2131755590);
                emptyView.setVisibility(View.VISIBLE);
                items.addAll(AppManager.getInstance().getSharedDataModel().loadMsgsByCategory(category));
                break;
            case 100:
                setTitleResId(2131755589);
                emptyView.setVisibility(View.VISIBLE);
                // A null or empty request list leaves items empty for this category.
                if (requestList != null) {
                    if (requestList.size() > 0) {
                        // newest request first
                        for (int i = requestList.size() - 1; i >= 0; i--) {
                            // Stores copies made with the BindRequestInfo copy constructor and
                            // walks backwards, so a model list [a, b, c] becomes [c, b, a] here.
                            BindRequestInfo request = new BindRequestInfo(requestList.get(i));
                            items.add(request);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Runs for every category, including unknown ones, so an empty screen never shows the
        // delete view.
        if (items.size() == 0) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the bind requests again through the message model after an answer or delete. It
     * shows progress and errors, but it does not rebuild items itself; only syncUserInfo does
     * that.
     */
    private void reloadBindRequests() {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback runs on state changes: the Getting state opens or reuses the
                // loading dialog, and a finished request closes it. Any status other than 10000 is
                // shown as an error code.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(MsgNotificationCategoryActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(MsgNotificationCategoryActivity.this, R.string.alertDialog_title, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMsgModel().fetchBindRequests(request);
    }

    /**
     * Sends one answer for requestId, with action 1 for agree and 2 for reject as passed by the
     * listeners above. On status 10000 the request list is fetched again; otherwise the status
     * code is shown as an error.
     */
    private void handleBindRequest(String requestId, int action) {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(MsgNotificationCategoryActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        reloadBindRequests();
                    } else {
                        ErrorDialogs.showErrorCode(MsgNotificationCategoryActivity.this, R.string.alertDialog_title, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMsgModel().respondBindRequest(request, requestId, action);
    }

    /**
     * Joins the ids of every pending request into one comma-separated string. For example, ids 7
     * and 9 give "7,9," and then "7,9" once the trailing comma is cut; with no requests the string
     * stays empty.
     */
    private void batchHandleRequests() {
        List<BindRequestInfo> requests = AppManager.getInstance().getMsgModel().getBindRequests();
        String requestIds = "";
        for (BindRequestInfo request : requests) {
            requestIds += request.getId() + ",";
        }
        if (requestIds.endsWith(",")) {
            requestIds = requestIds.substring(0, requestIds.length() - 1);
        }
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(MsgNotificationCategoryActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        reloadBindRequests();
                    } else {
                        ErrorDialogs.showErrorCode(MsgNotificationCategoryActivity.this, R.string.alertDialog_title, request.statusCode);
                    }
                }
            }
        });
        // Uses the same success handling as handleBindRequest, fetching the list again on status
        // 10000.
        AppManager.getInstance().getMsgModel().deleteBindRecords(request, requestIds);
    }
}
