package com.obsalin.watch2.Iflytek.UI.Msg;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemActionListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.subscription.DateCodec;
import com.obsalin.watch2.Iflytek.common.subscription.PrefHelper;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Main message list: one summary row per message category that has messages, plus one row for the
 * last bind request. Tapping a row opens MsgNotificationCategoryActivity for that category.
 */
public class MsgNotificationActivity extends BaseActivity {
    private List<Object> items;
    private RecyclerView recyclerView;
    private MsgNotificationAdapter adapter;
    private LoadingDialog loadingDialog;
    private ImageView editButton;
    private TextView emptyHint;
    /**
     * Both batch actions ask for confirmation first. The store is only changed from the positive
     * button.
     */
    private MsgBatchProcessDialog.BatchProcessListener batchProcessListener = new MsgBatchProcessDialog.BatchProcessListener() {
        @Override
        public void onMarkAllAsRead() {
            Log.d("msgBatchProcessListener", "onMarkAllMsgAsRead");
            new CommonDialog.AlertDialogBuilder(MsgNotificationActivity.this).setTitle(R.string.hint)
                    .setMessage(R.string.confirm_mark_all_msg_as_read)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Only the message manager is marked read here. Bind requests are not marked;
                    // instead the time below is recorded.
                    AppManager.getInstance().getMsgManager().markAllAsRead();

                    List<BindRequestInfo> bindRequests = AppManager.getInstance().getBindRequestManager().getBindRequests();
                    if(bindRequests != null && bindRequests.size() > 0) {
                        // Stores the time of the last element of the bind request list, parsed
                        // with BindRequestInfo.TIME_SDF. When the list is null or empty, the
                        // preference is left unchanged.
                        PrefHelper.put("APP_SP_KEY_LAST_READ_BIND_REQUEST_TIME",
                                DateCodec.parseTime(bindRequests.get(bindRequests.size() - 1).getTime(), BindRequestInfo.TIME_SDF));
                    }

                    // Reloads the rows so the read state of each summary row is recomputed from
                    // the new unread counts.
                    refreshUserInfo();
                }
            }).show();
        }

        @Override
        public void onDeleteAll() {
            Log.d("msgBatchProcessListener", "onDeleteAllMsg");
            new CommonDialog.AlertDialogBuilder(MsgNotificationActivity.this).setTitle(R.string.hint)
                    .setMessage(R.string.confirm_delete_all_msg)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Local messages are deleted at once. Bind requests are removed through a
                    // server request that finishes later.
                    AppManager.getInstance().getMsgManager().deleteAll();
                    deleteBindRequests();
                    // Runs before the bind request delete completes, so the bind request row can
                    // still show until a later reload.
                    refreshUserInfo();
                }
            }).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_notification_activity);
        setToolbarTitle(R.string.message_notification);

        // These views must be found before loadMessages(), which sets their visibility.
        editButton = (ImageView)findViewById(R.id.iv_edit_msg);
        emptyHint = (TextView)findViewById(R.id.tv_empty_hint);

        // Builds items before the adapter exists, because the adapter is constructed with this
        // list.
        loadMessages();
        recyclerView = (RecyclerView) findViewById(R.id.rv_message_notification);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

            // This screen passes 0 as the last argument. The category screen passes 1.
            adapter = new MsgNotificationAdapter(this, items, 0);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    Intent intent = new Intent(MsgNotificationActivity.this, MsgNotificationCategoryActivity.class);
                    if (position < 0 || position > items.size()) {
                        return;
                    }

                    // Message rows open their own category. Any other row is the bind request
                    // summary.
                    if (items.get(position) instanceof MsgInfo) {
                        intent.putExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", ((MsgInfo) items.get(position)).getCategory());
                    } else {
                        // bind request category
                        intent.putExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", 100);
                    }

                    startActivity(intent);
                }
            });
            adapter.setOnAcceptListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    // Accept sends 1 and refuse sends 2 to the server.
                    handleBindRequest(((BindRequestInfo) items.get(position)).getId(), 1);
                }
            });
            adapter.setOnRefuseListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    handleBindRequest(((BindRequestInfo) items.get(position)).getId(), 2);
                }
            });
            recyclerView.setAdapter(adapter);
        }

        // Both requests run at creation and share the loadingDialog field.
        syncBindRequests();
        syncMsgList();

        // Any change in the bind request manager's list or info reloads the rows.
        Subscription bindRequestSubscription = AppManager.getInstance().getBindRequestManager().listChangedObservable.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer value) {
                refreshUserInfo();
            }
        });
        // Subscriptions are filed under this activity's toString(). onDestroy unsubscribes the
        // same key, so the key must not change in between.
        SubscriptionManager.add(toString(), bindRequestSubscription);

        Subscription msgSubscription = AppManager.getInstance().getBindRequestManager().infoChangedObservable.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer value) {
                refreshUserInfo();
            }
        });
        SubscriptionManager.add(toString(), msgSubscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so reads done in the category screen show up in the
        // unread state of the summary rows.
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.unsubscribe(toString());
        super.onDestroy();
    }

    /* Event Handler Start */

    public void onClickIvEditMsg(View view) {
        MsgBatchProcessDialog dialog = new MsgBatchProcessDialog(this, batchProcessListener);
        dialog.show();
    }

    /* Event Handler End */

    /* UI Handler Start */

    private void refreshUserInfo() {
        // loadMessages() replaces items with a new list. The adapter must be handed that list, or
        // its positions stop matching the list the click listeners index into.
        loadMessages();

        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadMessages() {
        // A new list is built on each call. Row order is hardware, SOS, function, short message,
        // then the bind request.
        items = new ArrayList<Object>();
        List<BindRequestInfo> bindRequests = AppManager.getInstance().getBindRequestManager().getBindRequests();

        // hardware category
        MsgInfo msgInfo = AppManager.getInstance().getMsgManager().getLatestMsg(20);
        if (msgInfo != null) {
            // State 0 when the category still has unread messages, 1 when all are read.
            msgInfo.setState(AppManager.getInstance().getMsgManager().getUnreadCount(20) > 0 ? 0 : 1);
            items.add(msgInfo);
        }

        // SOS category
        msgInfo = AppManager.getInstance().getMsgManager().getLatestMsg(0);
        if (msgInfo != null) {
            msgInfo.setState(AppManager.getInstance().getMsgManager().getUnreadCount(0) > 0 ? 0 : 1);
            items.add(msgInfo);
        }

        // function category
        msgInfo = AppManager.getInstance().getMsgManager().getLatestMsg(50);
        if (msgInfo != null) {
            msgInfo.setState(AppManager.getInstance().getMsgManager().getUnreadCount(50) > 0 ? 0 : 1);
            items.add(msgInfo);
        }

        // short message category
        msgInfo = AppManager.getInstance().getMsgManager().getLatestMsg(10);
        if (msgInfo != null) {
            msgInfo.setState(AppManager.getInstance().getMsgManager().getUnreadCount(10) > 0 ? 0 : 1);
            items.add(msgInfo);
        }

        // Only the last element of the bind request list is shown here. The category screen lists
        // them in reverse, so this is the same entry it shows first.
        if (bindRequests != null && bindRequests.size() > 0) {
            items.add(bindRequests.get(bindRequests.size() - 1));
        }

        // With no rows, the batch edit button is hidden and the empty hint shown instead.
        if (items.size() == 0) {
            editButton.setVisibility(View.GONE);
            emptyHint.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.GONE);
        }
    }

    /* UI Handler End */

    /* Network Request Start */

    private void syncBindRequests() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    // The returned dialog is kept in the field so the finished branch dismisses
                    // the same instance and later requests pass it back in.
                    loadingDialog = LoadingDialogs.show(MsgNotificationActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // Any result code other than 10000 shows an error toast. Nothing else reacts
                    // to the result here.
                    if (task.resultCode != 10000) {
                        ToastUtils.showError(MsgNotificationActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestManager().refresh(this, task);
    }

    /**
     * Calls requestBindRequests on the bind request manager, with the same loading and error
     * handling as syncBindRequests.
     */
    private void syncMsgList() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(MsgNotificationActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.resultCode != 10000) {
                        ToastUtils.showError(MsgNotificationActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestManager().requestBindRequests(task);
    }

    private void handleBindRequest(String id, final int handledResult) {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(MsgNotificationActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // On 10000 it re-syncs through syncMsgList. Any other code only shows an error
                    // toast.
                    if (task.resultCode == 10000) {
                        syncMsgList();
                    } else {
                        ToastUtils.showError(MsgNotificationActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestManager().handleBindRequest(task, id, handledResult);
    }

    private void deleteBindRequests() {
        List<BindRequestInfo> bindRequests = AppManager.getInstance().getBindRequestManager().getBindRequests();
        // With no bind requests, no server request is sent.
        if (bindRequests == null || bindRequests.size() == 0) {
            return;
        }

        // Joins ids with commas and drops the trailing one, e.g. ids "a" and "b" give "a,b," and
        // then "a,b".
        String deleteIds = "";
        for (BindRequestInfo bindRequestInfo : AppManager.getInstance().getBindRequestManager().getBindRequests()) {
            deleteIds += bindRequestInfo.getId() + ",";
        }
        if (deleteIds.endsWith(",")) {
            deleteIds = deleteIds.substring(0, deleteIds.length() - 1);
        }

        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(MsgNotificationActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.resultCode == 10000) {
                        syncMsgList();
                    } else {
                        ToastUtils.showError(MsgNotificationActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestManager().deleteBindRequests(task, deleteIds);
    }

    /* Network Request End */
}
