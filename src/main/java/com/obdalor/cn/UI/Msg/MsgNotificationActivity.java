/*
 * Shows a notification center: loadMessages builds one list row for the latest message of each of
 * four categories, plus the most recent bind request, from local models. On creation the activity
 * starts server fetches for bind requests and messages and subscribes to the message model's two
 * subjects. Any emission, every resume and each batch action rebuild the list through
 * syncUserInfo. Tapping a row opens the category screen for that entry, the agree and refuse
 * buttons answer a bind request, and onClickIvEditMsg opens a batch dialog to mark all messages
 * read or delete them all. Every server call shares one loading dialog and shows an error dialog
 * for any status other than 10000.
 */
package com.obdalor.cn.UI.Msg;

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
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class MsgNotificationActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private ImageView emptyIcon;
    private TextView emptyText;
    /**
     * A mixed list of MsgInfo and BindRequestInfo entries; loadMessages replaces it with a new
     * list each time, so the adapter must be handed the new list, and the listeners below always
     * index the current one.
     */
    private List<Object> messages;
    /**
     * Shared by all requests: each callback passes the current dialog to LoadingDialogHelper.show
     * and stores what it returns, and any finished request dismisses whatever dialog is stored.
     */
    private LoadingDialog loadingDialog;

    private MsgAdapter adapter;

    /**
     * onConfirm marks all messages read and onCancel deletes them all; both first ask for
     * confirmation in a dialog, and only the positive button changes anything.
     */
    private MsgBatchProcessDialog.BatchProcessListener batchListener = new MsgBatchProcessDialog.BatchProcessListener() {
        @Override
        public void onConfirm(){
            Log.d("msgBatchProcessListener", "onMarkAllMsgAsRead");
            new CustomDialog.Builder(MsgNotificationActivity.this).setTitle(R.string.str_option)
                    .setMessage(R.string.str_msg_all_make).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppManager.getInstance().getSharedDataModel().markAllMsgsRead();
                            // Besides marking stored messages read, this resets the stored bind
                            // state change count to 0. It also records the time of the last bind
                            // request in the list, converted with BindRequestInfo.TIME_SDF, as the
                            // last read bind request time.
                            PrefsHelper.putInt("APP_SP_KEY_BIND_STATE_CHANGED_COUNT", 0);
                            List<BindRequestInfo> requestInfos = AppManager.getInstance().getMsgModel().getBindRequests();
                            if (requestInfos != null && requestInfos.size() > 0) {
                                PrefsHelper.putLong("APP_SP_KEY_LAST_READ_BIND_REQUEST_TIME",
                                        DateUtils.toUnixTime(requestInfos.get(requestInfos.size()-1).getTime(), BindRequestInfo.TIME_SDF));
                            }

                            // Rebuilds the list from local models; syncUserInfo itself sends
                            // nothing to the server.
                            syncUserInfo();
                        }
                    }).show();
        }

        @Override
        public void onCancel() {
            Log.d("msgBatchProcessListener", "onDeleteAllMsg");
            new CustomDialog.Builder(MsgNotificationActivity.this).setTitle(R.string.str_option)
                    .setMessage(R.string.str_msg_clear).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            //1.清除消息记录信息
                            AppManager.getInstance().getSharedDataModel().deleteAllMsgs();
                            //2.清除好友申请信息
                            deleteAllBindRequests();

                            syncUserInfo();
                        }
                    }).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_notification);
        setTitleResId(R.string.str_notification_center);

        emptyIcon = (ImageView)findViewById(R.id.iv_empty_icon);
        emptyText = (TextView)findViewById(R.id.tv_empty_text);
        // Must come after emptyIcon and emptyText are found, since loadMessages sets their
        // visibility, and before the adapter is built, since it fills messages, which the adapter
        // receives.
        loadMessages();

        recyclerView = (RecyclerView) findViewById(R.id.rv_notification_list);
        if(recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

            adapter = new MsgAdapter(this, messages, 0);
            adapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    Intent intent = new Intent(MsgNotificationActivity.this, MsgNotificationCategoryActivity.class);
                    boolean shouldLaunch = false;
                    // A MsgInfo row passes its own category to the category screen; any other row,
                    // which here can only be the bind request entry, passes 100.
                    if (position >= 0 && position <= messages.size()) {
                        if(messages.get(position) instanceof MsgInfo) {
                            intent.putExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY",
                                    ((MsgInfo) messages.get(position)).getCategory());
                        }
                        else {
                            intent.putExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", 100);
                        }
                        shouldLaunch = true;
                    }
                    if (shouldLaunch) {
                        startActivity(intent);
                    }
                }
            });

            adapter.setAgreeListener(new OnButtonClickListener() {
                @Override
                public void onButtonClick(View view, int position) {
                    // Agree sends type 1 and refuse sends type 2 for the same request id; the cast
                    // assumes the tapped row holds a BindRequestInfo and throws ClassCastException
                    // otherwise.
                    handleBindRequest(((BindRequestInfo) messages.get(position)).getId(), 1);
                }
            });

            adapter.setRefuseListener(new OnButtonClickListener() {
                @Override
                public void onButtonClick(View view, int position) {
                    handleBindRequest(((BindRequestInfo) messages.get(position)).getId(), 2);
                }
            });

            recyclerView.setAdapter(adapter);
        }

        // Both fetches run at once and share loadingDialog; their callbacks only drive the loading
        // and error dialogs, and the list itself is rebuilt by syncUserInfo.
        fetchBindRequests();
        fetchRequests();

        // Both subjects trigger the same rebuild, whatever Integer they emit.
        Subscription sub = AppManager.getInstance().getMsgModel().bindSubject
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer result) {
                        syncUserInfo();
                    }
                });
        // Keyed by this activity's toString so onDestroy can unsubscribe both with the same key;
        // left subscribed, the subjects would keep calling into a destroyed activity.
        SubscriptionManager.addSubscription(this.toString(), sub);

        Subscription sub2 = AppManager.getInstance().getMsgModel().msgSubject
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer result) {
                        syncUserInfo();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), sub2);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds on every return to the screen, for example after coming back from the category
        // screen opened from a row.
        syncUserInfo();
    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.unsubscribeAll(this.toString());
        super.onDestroy();
    }

    public void onClickIvEditMsg(View view) {
        new MsgBatchProcessDialog(this, batchListener).show();
    }

    private void syncUserInfo(){
        loadMessages();

        if (this.adapter != null) {
            // Passes the new list object, because loadMessages replaced the one the adapter was
            // holding.
            adapter.setItems(messages);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads each category's latest message in the fixed order 20, 0, 50, 10, skipping any category
     * that has none, then appends only the last bind request in the model's list, so the list
     * holds at most five rows.
     */
    private void loadMessages() {
        messages = new ArrayList<>();
        final List<BindRequestInfo> requestList = AppManager.getInstance().getMsgModel().getBindRequests();

        // Add the latest message of each category, marked read when it has no unread messages
        MsgInfo info = AppManager.getInstance().getSharedDataModel().loadLatestMsgByCategory(20);
        if (info != null) {
            info.setState(AppManager.getInstance().getSharedDataModel().getUnreadMsgCountByCategory(20) > 0 ? 0 : 1);
            messages.add(info);
        }

        info = AppManager.getInstance().getSharedDataModel().loadLatestMsgByCategory(0);
        if (info != null) {
            info.setState(AppManager.getInstance().getSharedDataModel().getUnreadMsgCountByCategory(0) > 0 ? 0 : 1);
            messages.add(info);
        }

        info = AppManager.getInstance().getSharedDataModel().loadLatestMsgByCategory(50);
        if (info != null) {
            info.setState(AppManager.getInstance().getSharedDataModel().getUnreadMsgCountByCategory(50) > 0 ? 0 : 1);
            messages.add(info);
        }

        info = AppManager.getInstance().getSharedDataModel().loadLatestMsgByCategory(10);
        if (info != null) {
            info.setState(AppManager.getInstance().getSharedDataModel().getUnreadMsgCountByCategory(10) > 0 ? 0 : 1);
            messages.add(info);
        }

        if (requestList != null && requestList.size() > 0) {
            messages.add(requestList.get(requestList.size() - 1));
        }

        // With no rows the empty text is shown and the icon hidden; with any rows it is the other
        // way round.
        if (messages.size() == 0) {
            emptyIcon.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        else {
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * The callback checks the request's state: while it is Getting the shared loading dialog is
     * shown, and once it has finished the dialog is dismissed and any status other than 10000
     * opens an error dialog. The fetched bind requests are not read here.
     */
    private void fetchBindRequests() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(MsgNotificationActivity.this, loadingDialog);
                }
                else if(request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if(request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(MsgNotificationActivity.this, R.string.str_option, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMsgModel().fetchBindRequests(request);
    }

    /**
     * Same dialog handling as fetchBindRequests, but it asks the message model to fetch messages,
     * passing this activity as the first argument.
     */
    private void fetchRequests() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(MsgNotificationActivity.this, loadingDialog);
                }
                else if(request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if(request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(MsgNotificationActivity.this, R.string.str_option, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMsgModel().fetchMessages(this, request);
    }

    /**
     * Sends the answer for one bind request, 1 from the agree button and 2 from the refuse button;
     * on status 10000 it refetches messages through fetchRequests, and otherwise it shows the
     * error code.
     */
    private void handleBindRequest(String bindRequestId, int type){
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(MsgNotificationActivity.this, loadingDialog);
                }
                else if(request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if(request.statusCode == 10000) {
                        fetchRequests();
                    } else {
                        ErrorDialogs.showErrorCode(MsgNotificationActivity.this, R.string.str_option, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMsgModel().respondBindRequest(request, bindRequestId, type);
    }

    /**
     * Sends one delete call covering all stored bind requests, or nothing when there are none.
     */
    private void deleteAllBindRequests(){
        final List<BindRequestInfo> bindRequestList = AppManager.getInstance().getMsgModel().getBindRequests();

        if(bindRequestList==null || bindRequestList.size()==0)
            return;

        // Reads the same list from the model a second time; the ids are joined with commas and the
        // trailing comma is removed, so ids a, b and c give "a,b,c," and then "a,b,c".
        List<BindRequestInfo> bindRequestInfoList = AppManager.getInstance().getMsgModel().getBindRequests();
        String requestIdList = "";
        for(BindRequestInfo bindRequestInfo : bindRequestInfoList) {
            requestIdList += bindRequestInfo.getId() + ",";
        }
        if(requestIdList.endsWith(",")) {
            requestIdList = requestIdList.substring(0, requestIdList.length() - 1);
        }

        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(MsgNotificationActivity.this, loadingDialog);
                }
                else if(request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // On success this refetches messages, the same follow-up as answering a single
                    // bind request.
                    if(request.statusCode == 10000) {
                        fetchRequests();
                    } else {
                        ErrorDialogs.showErrorCode(MsgNotificationActivity.this, R.string.str_option, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMsgModel().deleteBindRecords(request, requestIdList);
    }
}
