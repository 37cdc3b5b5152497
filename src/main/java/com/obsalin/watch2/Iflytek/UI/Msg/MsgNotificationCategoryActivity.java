package com.obsalin.watch2.Iflytek.UI.Msg;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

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
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Lists every entry of one category: messages for 0, 10, 20 and 50, and bind requests for 100. Any
 * other value leaves the list empty and the toolbar title unset.
 */
public class MsgNotificationCategoryActivity extends BaseActivity {
    private int category;
    private List<Object> items;
    private MsgNotificationAdapter adapter;
    private ImageView deleteButton;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_notification_category_activity);

        // A saved state takes precedence over the intent, so the category survives recreation.
        // onSaveInstanceState writes the same key.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INTENT_KEY_MSG_NOTIFICATION_CATEGORY")) {
                category = (Integer)savedInstanceState.getSerializable("INTENT_KEY_MSG_NOTIFICATION_CATEGORY");
            }
        } else {
            category = (Integer)getIntent().getSerializableExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY");
        }

        deleteButton = (ImageView)findViewById(R.id.iv_delete_msg);
        loadItems();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_message_notification);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

            // The category screen passes 1 as the last argument. The main screen passes 0.
            this.adapter = new MsgNotificationAdapter(this, items, 1);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // Only message rows react to a plain click. Bind request rows are handled by
                    // the accept, refuse and item action listeners below.
                    if (items.get(position) instanceof MsgInfo) {
                        AppManager.getInstance().getMsgManager().markAsRead(((MsgInfo) items.get(position)).getId());
                        // Hides the red dot on the tapped view directly instead of reloading the
                        // list.
                        v.findViewById(R.id.iv_red_dot).setVisibility(View.INVISIBLE);

                        // Messages without location info open the text detail screen. Messages
                        // with it open the position detail screen.
                        if (((MsgInfo) items.get(position)).getMsgLocationInfo() == null) {
                            Intent intent = new Intent(MsgNotificationCategoryActivity.this, MsgNotificationTextDetailActivity.class);
                            intent.putExtra("INTENT_KEY_MSG_INFO", (MsgInfo) items.get(position));
                            startActivity(intent);
                        } else if (((MsgInfo) items.get(position)).getMsgLocationInfo() != null){
                            Intent intent = new Intent(MsgNotificationCategoryActivity.this, MsgNotificationPositionDetailActivity.class);
                            intent.putExtra("INTENT_KEY_MSG_INFO", (MsgInfo) items.get(position));
                            startActivity(intent);
                        }
                    }
                }
            });
            // Accept sends 1 and refuse sends 2. The same codes are used by the dialog below.
            adapter.setOnAcceptListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    handleBindRequest(((BindRequestInfo)items.get(position)).getId(), 1);
                }
            });
            adapter.setOnRefuseListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    handleBindRequest(((BindRequestInfo)items.get(position)).getId(), 2);
                }
            });
            // Opens a cancelable dialog describing the request. Refuse sends 2 and pass sends 1.
            adapter.setOnItemActionListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    final BindRequestInfo bindRequestInfo = (BindRequestInfo)items.get(position);
                    // Arguments fill the format string in order: user name, watch name, relation.
                    String message = String.format(getString(R.string.operate_bind_request_hint), bindRequestInfo.getUserName(), bindRequestInfo.getWatchName(), bindRequestInfo.getRelation());
                    new CommonDialog.AlertDialogBuilder(MsgNotificationCategoryActivity.this).setTitle(R.string.bind_request).setMessage(message)
                            .setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    handleBindRequest(bindRequestInfo.getId(), 2);
                                }
                            }).setPositiveButton(R.string.pass, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handleBindRequest(bindRequestInfo.getId(), 1);
                        }
                    }).setCancelable(true).show();
                }
            });
            recyclerView.setAdapter(adapter);
        }

        // Changes in the bind request manager reload the list. Deleting bind requests relies on
        // these subscriptions, since that path never calls refreshUserInfo() itself.
        Subscription bindRequestSubscription = AppManager.getInstance().getBindRequestManager().listChangedObservable.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer value) {
                refreshUserInfo();
            }
        });
        // Filed under this activity's toString() so onDestroy can drop both subscriptions with one
        // key.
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
    protected void onDestroy() {
        SubscriptionManager.unsubscribe(toString());
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the category under the same key that onCreate reads back.
        outState.putSerializable("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", category);
    }

    /* Event Handler Start */

    public void onClickIvDeleteMsg(View view) {
        // Message categories are deleted locally and the list reloads at once. Category 100 goes
        // through a server request instead.
        switch (category) {
            case 0:
            case 10:
            case 20:
            case 50:
                new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hint)
                        .setMessage(R.string.confirm_delete_msg)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        AppManager.getInstance().getMsgManager().deleteByCategory(category);
                        refreshUserInfo();
                    }
                }).show();
                break;
            // bind request category
            case 100:
                new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hint)
                        .setMessage(R.string.confirm_delete_all_bind_request)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // No refreshUserInfo() here. On success deleteBindRequests() calls
                        // syncBindRequests().
                        deleteBindRequests();
                    }
                }).show();
                break;
        }
    }

    /* Event Handler End */

    /* UI Handler Start */

    private void refreshUserInfo() {
        loadItems();

        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadItems() {
        // A new list is built on each call. refreshUserInfo() hands it to the adapter.
        items = new ArrayList<Object>();
        List<BindRequestInfo> bindRequests = AppManager.getInstance().getBindRequestManager().getBindRequests();
        // Each case sets the toolbar title and shows the delete button. The button is hidden again
        // below when the list is empty.
        switch (category) {
            case 0:
                setToolbarTitle(R.string.msg_notification_sos);
                deleteButton.setVisibility(View.VISIBLE);

                items.addAll(AppManager.getInstance().getMsgManager().getMsgList(category));
                break;

            case 10:
                setToolbarTitle(R.string.msg_notification_short_message);
                deleteButton.setVisibility(View.VISIBLE);

                items.addAll(AppManager.getInstance().getMsgManager().getMsgList(category));
                break;

            case 20:
                setToolbarTitle(R.string.msg_notification_hardware);
                deleteButton.setVisibility(View.VISIBLE);

                items.addAll(AppManager.getInstance().getMsgManager().getMsgList(category));
                break;

            case 50:
                setToolbarTitle(R.string.msg_notification_function);
                deleteButton.setVisibility(View.VISIBLE);
                items.addAll(AppManager.getInstance().getMsgManager().getMsgList(category));
                break;

            case 100:
                setToolbarTitle(R.string.msg_notification_bind_request);
                deleteButton.setVisibility(View.VISIBLE);

                if (bindRequests != null && bindRequests.size() > 0) {
                    // Walks the list from its last element to its first, so the entry shown on the
                    // main screen comes first here.
                    for (int i = bindRequests.size() - 1; i >= 0; --i) {
                        BindRequestInfo bindRequestInfo = new BindRequestInfo(bindRequests.get(i));
                        items.add(bindRequestInfo);
                    }
                }
                break;
        }

        // Hides the delete button whenever nothing is listed, including for an unknown category.
        if (items.size() == 0) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /* UI Handler End */

    private void syncBindRequests() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(MsgNotificationCategoryActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.resultCode != 10000) {
                        ToastUtils.showError(MsgNotificationCategoryActivity.this, R.string.hint, task.resultCode);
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
                    loadingDialog = LoadingDialogs.show(MsgNotificationCategoryActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // On 10000 the bind request list is re-fetched. Any other code only shows an
                    // error toast.
                    if (task.resultCode == 10000) {
                        syncBindRequests();
                    } else {
                        ToastUtils.showError(MsgNotificationCategoryActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestManager().handleBindRequest(task, id, handledResult);
    }

    private void deleteBindRequests() {
        // Joins ids with commas and drops the trailing one, e.g. ids "a" and "b" give "a,b". An
        // empty list leaves the string empty.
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
                    loadingDialog = LoadingDialogs.show(MsgNotificationCategoryActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // On success the list is re-fetched. The screen itself reloads through the
                    // subscriptions from onCreate.
                    if (task.resultCode == 10000) {
                        syncBindRequests();
                    } else {
                        ToastUtils.showError(MsgNotificationCategoryActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getBindRequestManager().deleteBindRequests(task, deleteIds);
    }
}
