/*
 * Group settings screen: it shows the group name and a grid of members, and depending on whether
 * the user created the group it lets them rename, dissolve, leave or clear chat records. onCreate
 * loads the group by the intent id and goes to the main screen if it is missing. Otherwise
 * refreshUserInfo builds the grid and the role-based controls, and refreshGroup fills in the name
 * and members. Two chat-model subscriptions, keyed by toString() and cancelled in onDestroy,
 * re-run refreshGroup on any group change and show a toast once chat records are cleared. Dissolve
 * and exit run as LongTimeoutRequests that show a loading dialog while Getting and act on the
 * status code when finished.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.GridSpacingItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import rx.Subscription;
import rx.functions.Action1;
import com.obdalor.cn.UI.Chat.GroupAddMemberActivity;
import com.obdalor.cn.UI.Chat.GroupMemberAdapter2;

public class GroupSetActivity extends BaseActivity {
    private String groupId;
    /**
     * Replaced on every refreshGroup call, so the click handlers read the latest copy.
     */
    private GroupInfo group;

    private TextView nameView;
    private TextView deleteChatMsgView;
    private Button dissolveButton;
    private Button exitButton;
    private LinearLayout groupNameLayout;
    private ImageView arrowView;

    /**
     * Created in refreshUserInfo; refreshGroup calls it without a null check, so it needs the
     * member grid view to have been found.
     */
    private GroupMemberAdapter2 memberAdapter;

    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_set_activity);
        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");

        group = AppManager.getInstance().getChatModel().getGroup(groupId);
        // When the group is missing, no views are bound and no subscriptions are made; the user is
        // only sent to the main screen.
        if (group == null) {
            navigateToMain();
        }else {
            nameView = (TextView) findViewById(R.id.tv_group_name);
            deleteChatMsgView = (TextView) findViewById(R.id.tv_delete_chat_msg);
            dissolveButton = (Button) findViewById(R.id.btn_dissolve_group);
            exitButton = (Button) findViewById(R.id.btn_exit_group);
            groupNameLayout = (LinearLayout) findViewById(R.id.ll_group_name);
            arrowView = (ImageView) findViewById(R.id.iv_group_name_arrow_right);

            // The id "0" picks the add_group title, and any other id picks group_info.
            if (groupId.equals("0")) {
                setTitleResId(R.string.add_group);
            } else {
                setTitleResId(R.string.group_info);
            }

            // Order matters: refreshUserInfo creates memberAdapter, which refreshGroup then fills
            // through updateMembers.
            refreshUserInfo();
            refreshGroup();

            // The changed group's id is ignored; any group change reloads this screen's group.
            Subscription subscription = AppManager.getInstance().getChatModel().groupsChanged.subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer groupUniqueId) {
                    refreshGroup();
                }
            });
            // Both subscriptions share the key toString(), so the single unsubscribeAll in
            // onDestroy cancels them together.
            SubscriptionManager.addSubscription(toString(), subscription);

            Subscription deleteSubscription=AppManager.getInstance().getChatModel().chatCleared.subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer integer) {
                    Toast.makeText(GroupSetActivity.this,R.string.delete_success,Toast.LENGTH_SHORT).show();
                }
            });

            SubscriptionManager.addSubscription(toString(),deleteSubscription);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Without this, the chat model would keep calling refreshGroup and showing toasts for an
        // activity that has been destroyed.
        SubscriptionManager.unsubscribeAll(toString());
    }

    /**
     * Builds the four-column member grid and sets the controls by role. For the creator, dissolve
     * is shown unless the type is -1 or 2, type 1 also hides the delete-chat-records entry, and
     * the name row is clickable with its arrow. Everyone else gets the exit button but no dissolve,
     * a name row that cannot be clicked and no arrow.
     */
    private void refreshUserInfo() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_group_members);
        if (recyclerView != null) {
            // Four members per row.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(this, 0, (int) getResources().getDimension(R.dimen.size_8)));

            memberAdapter = new GroupMemberAdapter2(this, group.getGroupMemberInfoList(), group);
            memberAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // An entry of type -1 opens the add-member screen and one of type -2 opens the
                    // delete-member screen; taps on any other entry do nothing.
                    if (memberAdapter.getMember(position).getType() == -1) {
                        Intent intent = new Intent(GroupSetActivity.this, GroupAddMemberActivity.class);
                        intent.putExtra("INTENT_KEY_GROUP_ID", group.getId());
                        startActivity(intent);
                    } else if (memberAdapter.getMember(position).getType() == -2) {
                        Intent intent = new Intent(GroupSetActivity.this, GroupDeleteMemberActivity.class);
                        intent.putExtra("INTENT_KEY_GROUP_ID", group.getId());
                        startActivity(intent);
                    }
                }
            });
            recyclerView.setAdapter(memberAdapter);
        }

        // Role is decided by comparing the group's creator with the logged-in user's id.
        if (group.getCreator().equals(AppManager.getInstance().getUserModel().getUserInfo().getId())) {
            if (group.getType() != -1 && group.getType() != 2) {
                if (group.getType() == 1) {
                    deleteChatMsgView.setVisibility(View.GONE);
                }
                dissolveButton.setVisibility(View.VISIBLE);
            } else {
                dissolveButton.setVisibility(View.GONE);
                exitButton.setVisibility(View.GONE);
            }
            exitButton.setVisibility(View.GONE);
            groupNameLayout.setClickable(true);
            arrowView.setVisibility(View.VISIBLE);
        } else {
            exitButton.setVisibility(View.VISIBLE);
            dissolveButton.setVisibility(View.GONE);
            groupNameLayout.setClickable(false);
            arrowView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the group from the chat model on each call, so renames or member changes made on
     * other screens appear here once groupsChanged fires.
     */
    private void refreshGroup() {
        group = AppManager.getInstance().getChatModel().getGroup(groupId);
        if (group == null) {
            navigateToMain();
        }
        else {
            nameView.setText(group.getName());
            // An empty member list hides both dissolve and exit, overriding what refreshUserInfo
            // chose, even for the creator.
            if (group.getGroupMemberInfoList().size() == 0) {
                dissolveButton.setVisibility(View.GONE);
                exitButton.setVisibility(View.GONE);
            }
            // The adapter gets the fresh list and then redraws in full.
            memberAdapter.updateMembers(group.getGroupMemberInfoList());
            memberAdapter.notifyDataSetChanged();
        }
    }

    public void onClickLlGroupName(View view) {
        Intent intent = new Intent(this, ModifyGroupNameActivity.class);
        intent.putExtra("INTENT_KEY_GROUP_ID", groupId);
        // Passes the current name so the edit screen opens already filled in.
        intent.putExtra("INTENT_KEY_GROUP_NAME", group.getName());
        startActivity(intent);
    }

    /**
     * Dissolving starts at once, without the confirmation dialog that clearing chat records uses.
     */
    public void onClickBtnDissolveGroup(View view) {
        dissolveGroup(group.getId());
    }

    public void onClickBtnExitGroup(View view) {
        exitGroup(group.getId());
    }

    public void onClickIvDeleteChatMsg(View view) {
        new CustomDialog.Builder(this)
                .setTitle(R.string.hint)
                .setMessage(R.string.confirm_delete_chat_record)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // No confirmation is shown here; it comes from the chatCleared
                        // subscription.
                        AppManager.getInstance().getChatModel().clearChatMsgs(groupId);
                    }
                })
                .show();
    }

    /**
     * The parameter shadows the groupId field; callers pass group.getId().
     */
    private void dissolveGroup(String groupId) {
        final LongTimeoutRequest requestTask=new LongTimeoutRequest();
        requestTask.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if(requestTask.state== OurRequest.ResRequestState.Getting){
                    progressDialog= LoadingDialogHelper.show(GroupSetActivity.this,progressDialog);
                }else if(requestTask.isFinished()){
                    LoadingDialogHelper.dismiss(progressDialog);

                    // On success the main screen is brought back with the same flags as
                    // navigateToMain; any other code goes to the error toast.
                    if(requestTask.statusCode== 10000){
                        //重启首页
                        Intent intent = new Intent(GroupSetActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }else {
                        ToastUtils.showError(GroupSetActivity.this,R.string.hint,requestTask.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().requestDeleteGroup(requestTask,groupId);
    }

    private void exitGroup(String groupId) {
        final LongTimeoutRequest requestTask=new LongTimeoutRequest();
        requestTask.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if(requestTask.state== OurRequest.ResRequestState.Getting){
                    progressDialog= LoadingDialogHelper.show(GroupSetActivity.this,progressDialog);
                }else if(requestTask.isFinished()){
                    LoadingDialogHelper.dismiss(progressDialog);

                    if(requestTask.statusCode== 10000){
                        // Leaving the group succeeds only on status 10000 and returns to the main
                        // screen, just as dissolving does.
                        navigateToMain();
                    }else {
                        ToastUtils.showError(GroupSetActivity.this,R.string.hint,requestTask.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().requestExitGroup(requestTask,groupId);
    }

    /**
     * If MainActivity is already in the task, CLEAR_TOP closes every activity above it, and
     * SINGLE_TOP hands the intent to that instance instead of creating a new one.
     */
    private void navigateToMain(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
