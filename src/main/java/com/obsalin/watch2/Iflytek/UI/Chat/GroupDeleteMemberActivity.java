/*
 * Shows the members of one group that the current user may remove, and sends the checked ones to
 * the chat model for removal. onCreate loads the group named by the intent. refreshUserInfo
 * filters its members by group type into members, and the adapter lists them. The toolbar icon
 * either warns that nothing is selected or calls deleteMembers, which closes the screen on status
 * 10000 and otherwise shows an error toast with the status code.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Chat.GroupMemberAdapter;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.RecyclerItemAnimator;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupDeleteMemberActivity extends BaseActivity {
    /**
     * Looked up once in onCreate and never reloaded; refreshUserInfo calls group.getType() with no
     * null check, so a null lookup throws there.
     */
    private GroupInfo group;
    /**
     * Only the members that may be removed, as filtered by refreshUserInfo; it is the adapter's
     * data.
     */
    private List<GroupMemberInfo> members;
    private String groupId;
    private GroupMemberAdapter memberAdapter;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_delete_member_activity);
        setTitleResId(R.string.delete_group_member);

        ImageView nextStepView = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        nextStepView.setVisibility(View.VISIBLE);

        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        group = AppManager.getInstance().getChatModel().getGroup(groupId);

        // Must run before the adapter is built, because this is where members is created.
        refreshUserInfo();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_group_member);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            recyclerView.setItemAnimator(new RecyclerItemAnimator());
            memberAdapter = new GroupMemberAdapter(this, members, null);
            recyclerView.setAdapter(memberAdapter);
        }

        nextStepView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection only opens a dialog whose single button dismisses it; no
                // request is sent.
                if (memberAdapter.getSelectedMembers().size() == 0) {
                    new CustomDialog.Builder(GroupDeleteMemberActivity.this)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.please_select_member)
                            .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    deleteMembers(memberAdapter.getSelectedMembers());
                }
            }
        });
    }

    private void refreshUserInfo() {
        members = new ArrayList<GroupMemberInfo>();

        // Type -1 leaves out the current user and the group's watch, type 0 leaves out only the
        // current user, type 1 lists everyone, and any other type lists nobody. Example: a type -1
        // group of user U, watch W and member M lists only M.
        switch (group.getType()) {
            case -1: {
                for (GroupMemberInfo member : group.getGroupMemberInfoList()) {
                    // Member ids are compared against both the logged-in user's id and the group's
                    // watch id, so neither can be picked for removal.
                    if (!member.getId().equals(AppManager.getInstance().getUserModel().getUserInfo().getId()) && !member.getId().equals(group.getWatchId())) {
                        members.add(member);
                    }
                }
            }
            break;
            case 0: {
                for (GroupMemberInfo member : group.getGroupMemberInfoList()) {
                    if (!member.getId().equals(AppManager.getInstance().getUserModel().getUserInfo().getId())) {
                        members.add(member);
                    }
                }
            }
            break;
            case 1: {
                for (GroupMemberInfo member : group.getGroupMemberInfoList()) {
                    members.add(member);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * The callback runs on every state change of the task. In the Getting state it shows the
     * loading dialog; on completion it dismisses the dialog and then checks statusCode.
     */
    private void deleteMembers(List<GroupMemberInfo> members) {
        // A new request for each tap; it is final because the listener reads its state and status
        // code.
        final LongTimeoutRequest requestTask=new LongTimeoutRequest();
        requestTask.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if(requestTask.state== OurRequest.ResRequestState.Getting){
                    progressDialog= LoadingDialogHelper.show(GroupDeleteMemberActivity.this,progressDialog);
                }else if(requestTask.isFinished()){
                    LoadingDialogHelper.dismiss(progressDialog);

                    // Only status 10000 closes the screen; any other code is passed to the error
                    // toast.
                    if(requestTask.statusCode== 10000){
                        finish();
                    }else {
                        ToastUtils.showError(GroupDeleteMemberActivity.this,R.string.hint,requestTask.statusCode);
                    }
                }
            }
        });
        // The listener is registered before the request goes to the chat model, so it is already
        // in place for the first state change.
        AppManager.getInstance().getChatModel().requestRemoveMembers(requestTask,group,members);
    }
}
