/*
 * Shows a list of groups in a RecyclerView, one row per GroupInfo. onCreateViewHolder inflates the
 * row layout given to the constructor, and GroupViewHolder looks up its child views once.
 * onBindViewHolder then fills the row. The member count picks one of four avatar layouts, and the
 * row shows a display name and a creator label. Video chat and video monitor buttons appear when
 * the current product model has those features. Clicks on both buttons go to the single
 * OnItemClickListener set through setItemClickListener, together with the row's position.
 */
package com.obdalor.cn.UI.JCCall;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;

import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, which may be null. getItemCount treats a null list as zero rows, and setGroups
     * can swap the list at any time.
     */
    private List<GroupInfo> groups;
    private Context context;
    private int layoutResId;
    private OnItemClickListener itemClickListener;
    private int selectedPosition = -1;

    public GroupAdapter(Context context, List<GroupInfo> groups, int layoutResId) {
        this.context = context;
        this.groups = groups;
        this.layoutResId = layoutResId;
    }

    /**
     * Inflates the layout id given to the constructor with attachToRoot false, so the
     * RecyclerView, not the inflater, adds the row to its parent.
     */
    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        return new GroupViewHolder(view);
    }

    /**
     * Fills one row from groups.get(position). First it chooses the avatar layout, then it sets
     * the name and creator texts, then it shows the video buttons the product allows. The position
     * is captured as final so the click listeners report the row they were bound for.
     */
    public void bindGroupItem(final GroupViewHolder holder, final int position) {
        GroupInfo groupInfo = groups.get(position);

        // Exactly one of the four layouts is made visible, chosen by member count: 1, 2, 3, or 4
        // and more. A group of 2 shows layoutPair and loads members 0 and 1 into its two avatars.
        if (groupInfo.getGroupMemberInfoList().size() == 1) {
            holder.layoutSingle.setVisibility(View.VISIBLE);
            holder.layoutPair.setVisibility(View.GONE);
            holder.layoutTriple.setVisibility(View.GONE);
            holder.layoutQuad.setVisibility(View.GONE);

            // Every avatar load in this method uses the member's head image URL with the same
            // placeholder and error resources, so a missing or failed image looks the same in
            // every layout.
            GlideImageLoader.with(context).load(((GroupMemberInfo) groupInfo.getGroupMemberInfoList().get(0)).getHeadImageUrl())
                    .placeholder(2131231042)
                    .error(2131230981)
                    .into(holder.singleAvatar);
        } else if (groupInfo.getGroupMemberInfoList().size() == 2) {
            holder.layoutSingle.setVisibility(View.GONE);
            holder.layoutPair.setVisibility(View.VISIBLE);
            holder.layoutTriple.setVisibility(View.GONE);
            holder.layoutQuad.setVisibility(View.GONE);

            GlideImageLoader.with(context).load(((GroupMemberInfo) groupInfo.getGroupMemberInfoList().get(0)).getHeadImageUrl())
                    .placeholder(2131231042)
                    .error(2131230981)
                    .into(holder.pairAvatarFirst);
            GlideImageLoader.with(context).load(((GroupMemberInfo) groupInfo.getGroupMemberInfoList().get(1)).getHeadImageUrl())
                    .placeholder(2131231042)
                    .error(2131230981)
                    .into(holder.pairAvatarSecond);
        } else if (groupInfo.getGroupMemberInfoList().size() == 3) {
            holder.layoutSingle.setVisibility(View.GONE);
            holder.layoutPair.setVisibility(View.GONE);
            holder.layoutTriple.setVisibility(View.VISIBLE);
            holder.layoutQuad.setVisibility(View.GONE);

            GlideImageLoader.with(context).load(((GroupMemberInfo) groupInfo.getGroupMemberInfoList().get(0)).getHeadImageUrl())
                    .placeholder(2131231042)
                    .error(2131230981)
                    .into(holder.tripleAvatarFirst);
            GlideImageLoader.with(context).load(((GroupMemberInfo) groupInfo.getGroupMemberInfoList().get(1)).getHeadImageUrl())
                    .placeholder(2131231042)
                    .error(2131230981)
                    .into(holder.tripleAvatarSecond);
            GlideImageLoader.with(context).load(((GroupMemberInfo) groupInfo.getGroupMemberInfoList().get(2)).getHeadImageUrl())
                    .placeholder(2131231042)
                    .error(2131230981)
                    .into(holder.tripleAvatarThird);
        } else if (groupInfo.getGroupMemberInfoList().size() >= 4) {
            // Four or more members share this layout and only the first four are drawn. A group of
            // 6 shows members 0 to 3, and members 4 and 5 have no avatar.
            holder.layoutSingle.setVisibility(View.GONE);
            holder.layoutPair.setVisibility(View.GONE);
            holder.layoutTriple.setVisibility(View.GONE);
            holder.layoutQuad.setVisibility(View.VISIBLE);

            GlideImageLoader.with(context).load(((GroupMemberInfo) groupInfo.getGroupMemberInfoList().get(0)).getHeadImageUrl())
                    .placeholder(2131231042)
                    .error(2131230981)
                    .into(holder.quadAvatarFirst);
            GlideImageLoader.with(context).load(((GroupMemberInfo) groupInfo.getGroupMemberInfoList().get(1)).getHeadImageUrl())
                    .placeholder(2131231042)
                    .error(2131230981)
                    .into(holder.quadAvatarSecond);
            GlideImageLoader.with(context).load(((GroupMemberInfo) groupInfo.getGroupMemberInfoList().get(2)).getHeadImageUrl())
                    .placeholder(2131231042)
                    .error(2131230981)
                    .into(holder.quadAvatarThird);
            GlideImageLoader.with(context).load(((GroupMemberInfo) groupInfo.getGroupMemberInfoList().get(3)).getHeadImageUrl())
                    .placeholder(2131231042)
                    .error(2131230981)
                    .into(holder.quadAvatarFourth);
        }

        // Prefers the group's own name and falls back to the watch name when the name is null or
        // empty.
        if (!TextUtils.isEmpty(groupInfo.getName())) {
            holder.nameText.setText(groupInfo.getName());
        } else {
            holder.nameText.setText(groupInfo.getWatchName());
        }

        // Type 2 overrides the name chosen above: the watch name followed by a fixed string
        // resource.
        if (groupInfo.getType() == 2) {
            String name = groupInfo.getWatchName() + context.getString(2131755710);
            holder.nameText.setText(name);
        }

        // Both branches fill the same format string. Type 1 formats it with another fixed string.
        // Other types format it with getCreatorName, but only when getCreator is non-empty.
        if (groupInfo.getType() == 1) {
            String label = String.format(context.getString(2131755435), context.getString(2131755860));
            holder.creatorText.setText(label);
        } else if (!TextUtils.isEmpty(groupInfo.getCreator())) {
            String txt = String.format(context.getString(2131755435), groupInfo.getCreatorName());
            holder.creatorText.setText(txt);
        }

        // Both buttons depend on the current product model. With no model, neither button is
        // touched.
        ProductModel productModel = ProductUtils.getCurrentProductModel();
        if (productModel != null) {
            if (productModel.isVideoChat()) {
                holder.videoChatButton.setVisibility(View.VISIBLE);
                // The chat and monitor buttons report to the same listener with the same position,
                // so the receiver can tell them apart only through the clicked view it is passed.
                holder.videoChatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, position);
                    }
                });
            }
            if (productModel.isVideoMonitor()) {
                holder.videoMonitorButton.setVisibility(View.VISIBLE);
                holder.videoMonitorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, position);
                    }
                });
            }
        }
    }

    @Override
    public GroupAdapter.GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns GroupViewHolder instances.
        bindGroupItem((GroupAdapter.GroupViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        if (groups == null) {
            return 0;
        }
        return groups.size();
    }

    public GroupInfo getGroupInfo(int position) {
        // Returns null for a null or empty list. Otherwise List.get applies, and it throws for a
        // position outside the list.
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        return groups.get(position);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Replaces the list reference only. Later calls to getItemCount and bind read the new list.
     */
    public void setGroups(List<GroupInfo> groups) {
        this.groups = groups;
    }

    /**
     * Caches every child view of a row so binding does not repeat the findViewById lookups.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout layoutSingle;
        RelativeLayout layoutPair;
        RelativeLayout layoutTriple;
        RelativeLayout layoutQuad;

        ImageView singleAvatar;
        ImageView pairAvatarFirst;
        ImageView pairAvatarSecond;
        ImageView tripleAvatarFirst;
        ImageView tripleAvatarSecond;
        ImageView tripleAvatarThird;
        ImageView quadAvatarFirst;
        ImageView quadAvatarSecond;
        ImageView quadAvatarThird;
        ImageView quadAvatarFourth;
        ImageView extraAvatar;

        TextView nameText;
        TextView creatorText;

        Button videoChatButton;
        Button videoMonitorButton;

        public GroupViewHolder(View itemView) {
            super(itemView);

            // The avatar ids run on from the pair layout: the triple layout uses avatars 3 to 5
            // and the quad layout uses 6 to 9.
            layoutSingle = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_single);
            layoutPair = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_pair);
            layoutTriple = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_trible);
            layoutQuad = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_quad);

            singleAvatar = (ImageView) itemView.findViewById(R.id.imageView_avatar);
            pairAvatarFirst = (ImageView) itemView.findViewById(R.id.imageView_avatar_1);
            pairAvatarSecond = (ImageView) itemView.findViewById(R.id.imageView_avatar_2);

            tripleAvatarFirst = (ImageView) itemView.findViewById(R.id.imageView_avatar_3);
            tripleAvatarSecond = (ImageView) itemView.findViewById(R.id.imageView_avatar_4);
            tripleAvatarThird = (ImageView) itemView.findViewById(R.id.imageView_avatar_5);

            quadAvatarFirst = (ImageView) itemView.findViewById(R.id.imageView_avatar_6);
            quadAvatarSecond = (ImageView) itemView.findViewById(R.id.imageView_avatar_7);
            quadAvatarThird = (ImageView) itemView.findViewById(R.id.imageView_avatar_8);
            quadAvatarFourth = (ImageView) itemView.findViewById(R.id.imageview_avatar_9);

            extraAvatar = (ImageView) itemView.findViewById(R.id.imageView_avatar_extra);

            nameText = (TextView) itemView.findViewById(R.id.textView_name);
            creatorText = (TextView) itemView.findViewById(R.id.textView_creator);

            videoChatButton = (Button) itemView.findViewById(R.id.btnVideoChat);
            videoMonitorButton = (Button) itemView.findViewById(R.id.btnVideoMonitor);


        }
    }
}
