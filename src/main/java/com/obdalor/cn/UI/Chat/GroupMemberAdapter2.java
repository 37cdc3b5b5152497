/*
 * Backs a RecyclerView of group members, where each row shows an avatar, a role badge and a
 * nickname. Besides real members, the list can hold synthetic entries: type -1 draws an "add
 * member" tile and type -2 a "remove member" tile. The constructor copies the members as given,
 * while updateMembers rebuilds the copy and appends those tiles only when the current user created
 * the group, based on the group type and member count. A click listener reaches only rows whose
 * view holders are built after setOnItemClickListener is called.
 */
package com.obdalor.cn.UI.Chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter2 extends RecyclerView.Adapter<GroupMemberAdapter2.MemberViewHolder> {

    private Context context;
    private List<GroupMemberInfo> members;
    private GroupInfo group;
    private OnItemClickListener itemClickListener;
    /**
     * This field is never read in this class.
     */
    private int selectedPosition = -1;

    public GroupMemberAdapter2(Context context, List<GroupMemberInfo> members, GroupInfo group) {
        this.context = context;
        // A copy is taken so that adding tiles never changes the caller's list. A null members
        // argument throws here.
        this.members = new ArrayList<>(members);
        this.group = group;
    }


    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MemberViewHolder(LayoutInflater.from(context).inflate(2131492993, parent, false));
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        GroupMemberInfo info = members.get(position);
        // Synthetic tiles have no badge and a fixed label, and they never load an image from the
        // network.
        if (info.getType() == -1) { // add member
            holder.avatar.setImageResource(2131230813);
            holder.roleBadge.setVisibility(View.GONE);
            holder.nameText.setText(context.getString(2131755053));
        } else if (info.getType() == -2) { // remove member
            holder.avatar.setImageResource(2131230955);
            holder.roleBadge.setVisibility(View.GONE);
            holder.nameText.setText(context.getString(2131755292));
        } else {
            // A member with a URL shows a placeholder while loading and a fallback on error.
            // Without a URL, the fallback image is loaded directly through Glide rather than set
            // on the view.
            if (!TextUtils.isEmpty(info.getHeadImageUrl())) {
                GlideImageLoader.with(context)
                        .load(info.getHeadImageUrl())
                        .placeholder(2131231042)
                        .error(2131230981)
                        .into(holder.avatar);
            } else {
                GlideImageLoader.with(context)
                        .load(2131230981)
                        .into(holder.avatar);
            }

            holder.roleBadge.setVisibility(View.VISIBLE);
            // Type 0 gets one badge image and every other member type gets the second.
            if (info.getType() == 0) {
                holder.roleBadge.setImageResource(2131231000);
            } else {
                holder.roleBadge.setImageResource(2131231001);
            }

            if (!TextUtils.isEmpty(info.getNickName())) {
                holder.nameText.setText(info.getNickName());
                // The text colour is only set for non-empty names, so a recycled row with an empty
                // name keeps whatever colour it already had.
                holder.nameText.setTextColor(context.getResources().getColor(2131099842));
            } else {
                holder.nameText.setText("");
            }
        }
    }


    @Override
    public int getItemCount() {
        if (members == null)
            return 0;
        else return members.size();

    }

    public GroupMemberInfo getMember(int position) {
        // An empty list gives null rather than throwing, but a position past the end of a
        // non-empty list still throws.
        if (members == null || members.isEmpty())
            return null;
        return members.get(position);
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatar;
        ImageView roleBadge;
        TextView nameText;

        public MemberViewHolder(View itemView) {
            super(itemView);
            avatar = (RoundImageView) itemView.findViewById(R.id.iv_group_member_info_avatar);
            roleBadge = (ImageView) itemView.findViewById(R.id.iv_group_member_info_role);
            nameText = (TextView) itemView.findViewById(R.id.tv_group_member_info_name);
            //注册监听器
            if (itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View jv) {
                        itemClickListener.onItemClick(jv, getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     *  更新数据
     * @param members
     */
    public void updateMembers(List<GroupMemberInfo> members){
        // The data is replaced without any notify call, so the caller must notify the RecyclerView
        // afterwards.
        this.members = new ArrayList<>(members);

        // Non-creators see only the real members: the tiles below are appended only for the
        // group's creator.
        if(!group.getCreator().equals(AppManager.getInstance().getUserModel().getUserInfo().getId())){
            return;
        }

        //群友数量
        int num = members.size();
        // Group type -1 always gets "add" and gets "remove" above 2 members. Type 0 always gets
        // "add" and gets "remove" above 1 member. Type 1 gets only "remove" when it has any
        // members. For example, a type 0 group with 2 members ends up with 4 entries: both
        // members, then add, then remove.
        switch (group.getType()){
            case -1:
                GroupMemberInfo addMember = new GroupMemberInfo();addMember.setType(-1);
                this.members.add(addMember);
                if (num > 2) {
                    GroupMemberInfo removeMember = new GroupMemberInfo();removeMember.setType(-2);
                    this.members.add(removeMember);
                }
                break;
            case 0:
                GroupMemberInfo m1 = new GroupMemberInfo();m1.setType(-1);
                this.members.add(m1);

                if(num > 1){
                    GroupMemberInfo m2 = new GroupMemberInfo();m2.setType(-2);
                    this.members.add(m2);
                }
                break;
            case 1:
                if(num>0){
                    GroupMemberInfo m2 = new GroupMemberInfo();m2.setType(-2);
                    this.members.add(m2);
                }
                break;
                default:
                    break;
        }
    }

}
