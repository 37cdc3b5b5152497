package com.obdalor.cn.UI.Chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;

import java.util.List;

/**
 * Lists chat groups with a composite avatar of one to four member heads, a name line, a creator
 * line and an unread badge. Hidden rows stay in the list, so getItemCount still counts them.
 */
public class GroupInfoAdapter extends RecyclerView.Adapter<GroupInfoAdapter.GroupViewHolder> {
    private Context context;
    private List<GroupInfo> groupList;
    private OnItemClickListener itemClickListener;
    private int selectedPosition = -1;
    private int itemLayoutId;

    public GroupInfoAdapter(Context context, List<GroupInfo> groupList, int itemLayoutId) {
        this.context = context;
        this.groupList = groupList;
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the view itself and the root gets
        // RecyclerView layout params, which setItemVisible casts to.
        View view = LayoutInflater.from(context).inflate(itemLayoutId, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, final int position) {
        GroupInfo groupInfo = groupList.get(position);
        // A null product model counts as having no robot, so type 2 groups stay visible.
        ProductModel model = ProductUtils.getCurrentProductModel();
        // Type 2 groups are hidden when the current product has a robot
        if ((groupInfo.getType() == 2) &&
                (model != null && model.isHasRobot())) {
            setItemVisible(holder.itemView, false);
        } else {
            // Visibility is set on every bind because a holder recycled from a hidden row would
            // otherwise stay collapsed.
            setItemVisible(holder.itemView, true);
        }
        // The member count picks exactly one of the four avatar layouts to show and hides the
        // other three.
        if (groupInfo.getGroupMemberInfoList().size() == 1) {
            holder.singleLayout.setVisibility(View.VISIBLE);
            holder.doubleLayout.setVisibility(View.GONE);
            holder.tripleLayout.setVisibility(View.GONE);
            holder.quadLayout.setVisibility(View.GONE);
            GlideImageLoader.with(context).load(
                    groupInfo.getGroupMemberInfoList().get(0).getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background).error(R.drawable.watch_icon_push).into(holder.avatarSingle);
        } else if (groupInfo.getGroupMemberInfoList().size() == 2) {
            holder.singleLayout.setVisibility(View.GONE);
            holder.doubleLayout.setVisibility(View.VISIBLE);
            holder.tripleLayout.setVisibility(View.GONE);
            holder.quadLayout.setVisibility(View.GONE);
            GlideImageLoader.with(context).load(
                    groupInfo.getGroupMemberInfoList().get(0).getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background).error(R.drawable.watch_icon_push).into(holder.avatarDouble1);
            GlideImageLoader.with(context).load(
                    groupInfo.getGroupMemberInfoList().get(1).getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background).error(R.drawable.watch_icon_push).into(holder.avatarDouble2);
        } else if (groupInfo.getGroupMemberInfoList().size() == 3) {
            holder.singleLayout.setVisibility(View.GONE);
            holder.doubleLayout.setVisibility(View.GONE);
            holder.tripleLayout.setVisibility(View.VISIBLE);
            holder.quadLayout.setVisibility(View.GONE);
            GlideImageLoader.with(context).load(
                    groupInfo.getGroupMemberInfoList().get(0).getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background).error(R.drawable.watch_icon_push).into(holder.avatarTriple1);
            GlideImageLoader.with(context).load(
                    groupInfo.getGroupMemberInfoList().get(1).getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background).error(R.drawable.watch_icon_push).into(holder.avatarTriple2);
            GlideImageLoader.with(context).load(
                    groupInfo.getGroupMemberInfoList().get(2).getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background).error(R.drawable.watch_icon_push).into(holder.avatarTriple3);
        } else if (groupInfo.getGroupMemberInfoList().size() >= 4) {
            // Five or more members still show only the first four heads.
            holder.singleLayout.setVisibility(View.GONE);
            holder.doubleLayout.setVisibility(View.GONE);
            holder.tripleLayout.setVisibility(View.GONE);
            holder.quadLayout.setVisibility(View.VISIBLE);
            GlideImageLoader.with(context).load(groupInfo.getGroupMemberInfoList().get(0).getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background).error(R.drawable.watch_icon_push).into(holder.avatarQuad1);
            GlideImageLoader.with(context).load(groupInfo.getGroupMemberInfoList().get(1).getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background).error(R.drawable.watch_icon_push).into(holder.avatarQuad2);
            GlideImageLoader.with(context).load(groupInfo.getGroupMemberInfoList().get(2).getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background).error(R.drawable.watch_icon_push).into(holder.avatarQuad3);
            GlideImageLoader.with(context).load(groupInfo.getGroupMemberInfoList().get(3).getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background).error(R.drawable.watch_icon_push).into(holder.avatarQuad4);
        }
        // Falls back to the watch name when the group has no name of its own.
        if (!TextUtils.isEmpty(groupInfo.getName())) {
            holder.nameText.setText(groupInfo.getName());
        } else {
            holder.nameText.setText(groupInfo.getWatchName());
        }
        // For type 2 this replaces whichever name was chosen above with the watch name plus a
        // fixed suffix string.
        if (groupInfo.getType() == 2) {
            holder.nameText.setText(groupInfo.getWatchName() + context.getString(R.string.chat_record_alert_sms_record));
        }
        // Type 1 groups always credit the app name as creator. Other types show the creator name
        // only when a creator is set.
        if (groupInfo.getType() == 1) {
            String creator = context.getString(R.string.app_name);
            String text = String.format(context.getString(R.string.chat_group_creator), creator);
            holder.creatorText.setText(text);
        } else if (!TextUtils.isEmpty(groupInfo.getCreator())) {
            String text = String.format(context.getString(R.string.chat_group_creator), groupInfo.getCreatorName());
            holder.creatorText.setText(text);
        }
        // INVISIBLE keeps the badge's space, so the row layout does not shift when the unread
        // count changes.
        if (AppManager.getInstance().getSharedDataModel().getUnreadCount(groupInfo.getId()) > 0) {
            holder.robotBadge.setVisibility(View.VISIBLE);
        } else {
            holder.robotBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (groupList == null) {
            return 0;
        }
        return groupList.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setGroups(List<GroupInfo> groups) {
        this.groupList = groups;
    }

    /**
     * Collapses or restores a row. GONE alone still leaves the slot in the list, so the size is
     * also set to zero. Restoring uses a fixed 50 dp height and full width. The item's layout
     * params must be RecyclerView.LayoutParams or the cast throws.
     */
    public void setItemVisible(View itemView, boolean isVisible) {
        ViewGroup.LayoutParams param = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        if (isVisible) {
            param.height = dpToPx(context, 50);
            param.width = ViewGroup.LayoutParams.MATCH_PARENT;
            itemView.setVisibility(View.VISIBLE);
        } else {
            itemView.setVisibility(View.GONE);
            param.height = 0;
            param.width = 0;
        }
        // The params must be set back so the size change causes a new layout.
        itemView.setLayoutParams(param);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout singleLayout, doubleLayout, tripleLayout, quadLayout;
        ImageView avatarSingle;
        ImageView avatarDouble1, avatarDouble2;
        ImageView avatarTriple1, avatarTriple2, avatarTriple3;
        ImageView avatarQuad1, avatarQuad2, avatarQuad3, avatarQuad4;
        ImageView robotBadge;
        TextView nameText;
        TextView creatorText;

        public GroupViewHolder(View itemView) {
            super(itemView);
            singleLayout = itemView.findViewById(R.id.ll_head_single);
            doubleLayout = itemView.findViewById(R.id.ll_head_double);
            tripleLayout = itemView.findViewById(R.id.ll_head_triple);
            quadLayout = itemView.findViewById(R.id.ll_head_quad);

            avatarSingle = itemView.findViewById(R.id.iv_head_single);
            avatarDouble1 = itemView.findViewById(R.id.iv_head_double_1);
            avatarDouble2 = itemView.findViewById(R.id.iv_head_double_2);
            avatarTriple1 = itemView.findViewById(R.id.iv_head_triple_1);
            avatarTriple2 = itemView.findViewById(R.id.iv_head_triple_2);
            avatarTriple3 = itemView.findViewById(R.id.iv_head_triple_3);
            avatarQuad1 = itemView.findViewById(R.id.iv_head_quad_1);
            avatarQuad2 = itemView.findViewById(R.id.iv_head_quad_2);
            avatarQuad3 = itemView.findViewById(R.id.iv_head_quad_3);
            avatarQuad4 = itemView.findViewById(R.id.iv_head_quad_4);
            robotBadge = itemView.findViewById(R.id.chat_group_robot_badge);
            nameText = itemView.findViewById(R.id.tv_group_name);
            creatorText = itemView.findViewById(R.id.tv_group_creator);

            // The click handler is attached only when a listener was already set at the time this
            // holder was created.
            if (itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION (-1) while the row has no
                        // position, so the listener may receive -1.
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncating. At density 2.0,
     * 50 dp gives 100.5, stored as 100. At 1.5 it gives 75.5, stored as 75.
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
