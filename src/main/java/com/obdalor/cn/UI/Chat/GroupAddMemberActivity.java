/*
 * Lets the user pick members for a chat group built around one center watch. Candidates combine
 * the user's administered watches with the center watch's bound users fetched from the server, and
 * skip anyone already in the group; the user is also skipped when taken from the bind list. When
 * the group id is "0", the center watch is chosen through GroupChooseWatchActivity, and confirming
 * sends the whole member list, user first, to requestCreateGroup. Otherwise the bind list is
 * fetched at once, and confirming sends only the picks to requestAddMembers. syncUserInfo redraws
 * the layouts after each load, and both submit requests close the screen on success.
 */
package com.obdalor.cn.UI.Chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.RecyclerItemAnimator;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.util.ArrayList;
import java.util.List;

public class GroupAddMemberActivity extends BaseActivity {
    private LinearLayout emptyLayout;
    private LinearLayout watchLayout;
    private LinearLayout memberLayout;
    private ImageView confirmButton;

    private LoadingDialog loadingDialog;
    /**
     * Read from the intent and compared with equals, so it must be present; the GroupInfo looked
     * up from it must exist too.
     */
    private String groupId;

    private WatchInfo centerWatch;
    private RoundImageView centerAvatar;
    private TextView centerName;
    private TextView centerPhone;

    private GroupInfo groupInfo;
    /**
     * Candidate list built by loadSelectableMembers; it stays null until the bind list loads,
     * which keeps the confirm button hidden.
     */
    private List<GroupMemberInfo> selectedMembers;
    /**
     * Bound users of the current center watch, taken from the last successful fetch.
     */
    private List<WatchBindInfo> bindList;
    private GroupMemberAdapter memberAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_group_addmember);
        setTitleResId(R.string.chat_addmember_title);

        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        groupInfo = AppManager.getInstance().getChatModel().getGroup(groupId);

        confirmButton = (ImageView) findViewById(R.id.imageview_topright_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create case: the group's member list is rebuilt as the current user plus the
                // picks.
                if (groupId.equals("0")) {
                    if (memberAdapter.getSelectedMembers().size() == 0) {
                        new CustomDialog.Builder(GroupAddMemberActivity.this)
                                .setTitle(R.string.dialog_title_add_member)
                                .setMessage(R.string.chat_add_member_message)
                                .setNegativeButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else  {
                        // Clearing first means that confirming again after a failed request does
                        // not add the same members twice.
                        groupInfo.getGroupMemberInfoList().clear();
                        GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
                        groupMemberInfo.setId(AppManager.getInstance().getUserModel().getUserInfo().getId());
                        // The current user goes in as type 0; watches are added as type 1 in
                        // loadSelectableMembers.
                        groupMemberInfo.setType(0);
                        groupMemberInfo.setNickName(AppManager.getInstance().getUserModel().getUserInfo().getName());
                        groupMemberInfo.setHeadImageUrl(AppManager.getInstance().getUserModel().getUserInfo().getHeadImage());
                        groupMemberInfo.setPhone(AppManager.getInstance().getUserModel().getUserInfo().getPhone());
                        groupInfo.getGroupMemberInfoList().add(groupMemberInfo);
                        for (GroupMemberInfo groupMemberInfo1 : memberAdapter.getSelectedMembers()) {
                            groupInfo.getGroupMemberInfoList().add(groupMemberInfo1);
                        }
                        updateGroupInfo();
                    }
                } else {
                    // Existing group: only the new picks are sent, and groupInfo's member list is
                    // left untouched.
                    if (memberAdapter.getSelectedMembers().size() == 0) {
                        new CustomDialog.Builder(GroupAddMemberActivity.this)
                                .setTitle(R.string.dialog_title_add_member)
                                .setMessage(R.string.chat_add_member_message)
                                .setNegativeButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        addMembers(memberAdapter.getSelectedMembers());
                    }
                }
            }
        });

        emptyLayout = (LinearLayout) findViewById(R.id.linearlayout_emptywatch);
        watchLayout = (LinearLayout) findViewById(R.id.linearlayout_centerwatch);
        memberLayout = (LinearLayout) findViewById(R.id.linearlayout_choosemember);

        centerAvatar = (RoundImageView) findViewById(R.id.imageview_centerwatch_headimage);
        centerName = (TextView) findViewById(R.id.textview_centerwatch_name);
        centerPhone = (TextView) findViewById(R.id.textview_centerwatch_phonenum);

        // The first call runs with selectedMembers null, so it shows only the center watch row or
        // the empty layout.
        syncUserInfo();

        // In the create case nothing is fetched until a center watch comes back through
        // onActivityResult.
        if (!groupId.equals("0")) {
            loadWatchBindList();
        }
    }

    private void syncUserInfo() {
        // The center watch row is clickable, so the watch can be changed, only while a group is
        // being created.
        if (groupId.equals("0")) {
            watchLayout.setClickable(true);
        } else {
            watchLayout.setClickable(false);
        }

        // With no center watch yet, only the empty layout is shown and the member list and confirm
        // button are hidden.
        if (TextUtils.isEmpty(groupInfo.getWatchId())) {
            emptyLayout.setVisibility(View.VISIBLE);
            watchLayout.setVisibility(View.GONE);
            memberLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        } else {
            // If findWatchById returns null, the row is shown without its avatar, name or phone
            // being set.
            centerWatch = AppManager.getInstance().getWatchManagerModel().findWatchById(groupInfo.getWatchId());
            if (centerWatch != null) {
                if (!TextUtils.isEmpty(centerWatch.getHeadImageUrl())) {
                    GlideImageLoader.with(this).load(centerWatch.getHeadImageUrl()).placeholder(R.drawable.watch_default).into(centerAvatar);
                } else {
                    GlideImageLoader.with(this).load(R.drawable.watch_default).into(centerAvatar);
                }
                if (!TextUtils.isEmpty(centerWatch.getName())) {
                    centerName.setText(centerWatch.getName());
                } if (!TextUtils.isEmpty(centerWatch.getWatchPhoneNum())) {
                    centerPhone.setText(centerWatch.getWatchPhoneNum());
                }
            }
            emptyLayout.setVisibility(View.GONE);
            watchLayout.setVisibility(View.VISIBLE);

            // With no candidates the confirm button stays hidden, so an empty candidate list
            // cannot be submitted.
            if (selectedMembers == null || selectedMembers.size() == 0) {
                confirmButton.setVisibility(View.GONE);
            } else {
                memberLayout.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);

                // The confirm handler uses memberAdapter, which is created here; this branch is
                // also the only place the confirm button is made visible.
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview_member);
                if (recyclerView != null) {
                    recyclerView.setHasFixedSize(true); // recyclerView大小固定，适应刷新
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    RecyclerView.ItemAnimator itemAnimator = new RecyclerItemAnimator();
                    recyclerView.setItemAnimator(itemAnimator);
                    recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayout.VERTICAL));
                    memberAdapter = new GroupMemberAdapter(this, selectedMembers, null);
                    recyclerView.setAdapter(memberAdapter);
                }
            }
        }
    }

    /**
     * Both entry points open the chooser with request code 20, which onActivityResult matches;
     * this one passes no preselected watch.
     */
    public void onClickLlChooseCenterWatch(View view) {
        Intent intent = new Intent(this, GroupChooseWatchActivity.class);
        startActivityForResult(intent, 20);
    }

    public void onClickLlCenterWatch(View view) {
        Intent intent = new Intent(this, GroupChooseWatchActivity.class);
        // Passes the current center watch id so that the chooser preselects it.
        intent.putExtra("INTENT_KEY_WATCH_ID", groupInfo.getWatchId());
        startActivityForResult(intent, 20);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns with no change when no intent comes back; the result code is not checked.
        if (intent == null) return;
        if (requestCode == 20) {
            String centerWatchId = intent.getStringExtra("INTENT_KEY_WATCH_ID");
            // The new center watch replaces the old one, and fetching its bind list rebuilds the
            // candidates.
            groupInfo.setWatchId(centerWatchId);
            loadWatchBindList();
        }
    }

    private void loadSelectableMembers() {
        // Rebuilt from scratch on each call, so candidates left from a previous center watch are
        // dropped.
        selectedMembers = new ArrayList<GroupMemberInfo>();

        List<WatchInfo> watchList = AppManager.getInstance().getWatchManagerModel().getWatchList();
        for (WatchInfo watchInfo : watchList) {
            // An own watch qualifies only if the user administers it and it is not already a
            // member; it is added as type 1.
            if (watchInfo.isAdmin() && !isMemberInGroup(watchInfo.getId())) {
                GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
                groupMemberInfo.setId(watchInfo.getId());
                groupMemberInfo.setType(1);
                groupMemberInfo.setNickName(watchInfo.getName());
                groupMemberInfo.setHeadImageUrl(watchInfo.getHeadImageUrl());
                groupMemberInfo.setPhone(watchInfo.getWatchPhoneNum());
                groupMemberInfo.setProductType(watchInfo.getProductType());
                selectedMembers.add(groupMemberInfo);
            }
        }

        if (bindList != null) {
            for (WatchBindInfo watchBindInfo : bindList) {
                // Bound users keep the type given in the bind info; the current user and existing
                // members are skipped.
                if (!watchBindInfo.getId().equals(AppManager.getInstance().getUserModel().getUserInfo().getId())
                        && !isMemberInGroup(watchBindInfo.getId())) {
                    GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
                    groupMemberInfo.setId(watchBindInfo.getId());
                    groupMemberInfo.setType(watchBindInfo.getType());
                    groupMemberInfo.setNickName(watchBindInfo.getName());
                    groupMemberInfo.setHeadImageUrl(watchBindInfo.getHeadImageUrl());
                    groupMemberInfo.setPhone(watchBindInfo.getPhone());
                    groupMemberInfo.setProductType(watchBindInfo.getProductType());
                    selectedMembers.add(groupMemberInfo);
                }
            }
        }

        // syncUserInfo must run first, because on the first non-empty load it is what creates
        // memberAdapter.
        syncUserInfo();
        if (memberAdapter != null) {
            memberAdapter.setMembers(selectedMembers);
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear scan by id over the group's current members; id must not be null, because equals is
     * called on it.
     */
    private boolean isMemberInGroup(String id) {
        for (GroupMemberInfo groupMemberInfo : groupInfo.getGroupMemberInfoList()) {
            if (id.equals(groupMemberInfo.getId())) {
                return true;
            }
        }
        return false;
    }

    private void loadWatchBindList() {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The loading dialog shows while the request is in the Getting state and is
                // dismissed when it finishes; only status 10000 reads the bind list, and any other
                // status shows an error and leaves the candidates unchanged.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(GroupAddMemberActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        // The list comes back in the request extras under the key watchbindlist.
                        bindList = (List<WatchBindInfo>) request.extras.get("watchbindlist");
                        loadSelectableMembers();
                    } else {
                        ErrorDialogs.showErrorCode(GroupAddMemberActivity.this,
                                R.string.dialog_title_add_member,
                                request.statusCode);
                    }
                }
            }
        });
        // Uses groupInfo's center watch id, so setWatchId must be called before this.
        AppManager.getInstance().getWatchManagerModel().fetchWatchBindList(request, groupInfo.getWatchId(), -1);
    }

    /**
     * Sends the whole groupInfo, rebuilt by the confirm handler, to requestCreateGroup; on success
     * the screen closes, and on failure it stays open with the selection kept.
     */
    private void updateGroupInfo() {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(GroupAddMemberActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(GroupAddMemberActivity.this,
                                R.string.dialog_title_add_member,
                                request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().requestCreateGroup(request, groupInfo);
    }

    /**
     * Sends only the chosen members for the existing group; status handling matches
     * updateGroupInfo.
     */
    private void addMembers(List<GroupMemberInfo> memberList) {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(GroupAddMemberActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(GroupAddMemberActivity.this,
                                R.string.dialog_title_add_member,
                                request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().requestAddMembers(request, groupInfo, memberList);
    }
}
