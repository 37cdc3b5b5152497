/*
 * Binds group members into selectable rows and keeps a multi-choice selection in two parallel
 * forms. selectedFlags has one boolean per row position, used when binding, and selectedIndices
 * holds the ticked positions, used by getSelectedMembers. Row taps flip both and rebind the row.
 * Unlike a full reset, setMembers only pads the flags, so earlier ticks stay attached to their
 * positions.
 */
package com.obdalor.cn.UI.Chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupMemberSelectAdapter extends RecyclerView.Adapter<GroupMemberSelectAdapter.MemberSelectViewHolder> {
    private Context context;
    private List<GroupMemberInfo> members;
    /**
     * Positions ticked so far, in tap order. When the caller supplies this list it is shared, and
     * taps edit it directly.
     */
    private List<Integer> selectedIndices;
    /**
     * Indexed by row position; true means the row's check box is ticked.
     */
    private List<Boolean> selectedFlags;

    public GroupMemberSelectAdapter(Context context, List<GroupMemberInfo> members, List<Integer> selectedIndices) {
        this.context = context;
        this.members = members;
        if (selectedIndices == null) {
            this.selectedIndices = new ArrayList<>();
        } else {
            this.selectedIndices = selectedIndices;
        }
        this.selectedFlags = new ArrayList<>();
        for (GroupMemberInfo member : members) {
            this.selectedFlags.add(false);
        }
        // Indices must lie inside the member list, or set throws. For instance, indices [0,2] over
        // 3 members give flags [true,false,true].
        for (Integer index : this.selectedIndices) {
            this.selectedFlags.set(index, true);
        }
    }

    public List<GroupMemberInfo> getSelectedMembers() {
        // Sorting happens on the stored list itself, so after this call later taps append to an
        // ordered list. For example, [4,1] returns members 1 and then 4.
        Collections.sort(selectedIndices);
        List<GroupMemberInfo> groupMemberInfos = new ArrayList<>();
        for (int i : selectedIndices) {
            groupMemberInfos.add(members.get(i));
        }
        return groupMemberInfos;
    }

    @Override
    public MemberSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_chat_member_select, parent, false);
        return new MemberSelectViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MemberSelectViewHolder holder, int position) {
        GroupMemberInfo info = members.get(position);
        // The image is loaded in both branches so reused rows are always overwritten. A URL that
        // fails to load shows the push icon.
        if (!TextUtils.isEmpty(info.getHeadImageUrl())) {
            GlideImageLoader.with(context).load(info.getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background)
                    .error(R.drawable.watch_icon_push).into(holder.avatar);
        } else {
            GlideImageLoader.with(context).load(R.drawable.watch_icon_push)
                    .into(holder.avatar);
        }
        // Type 1 gets the admin icon; any other value gets the friend icon.
        if (info.getType() == 1) {
            holder.typeIcon.setImageResource(R.drawable.watch_icon_admin);
        } else {
            holder.typeIcon.setImageResource(R.drawable.watch_icon_friend);
        }
        // An empty nickname or phone still sets "", so a recycled row loses the old text.
        if (!TextUtils.isEmpty(info.getNickName())) {
            holder.nameText.setText(info.getNickName());
        } else {
            holder.nameText.setText("");
        }
        if (!TextUtils.isEmpty(info.getPhone())){
            holder.phoneText.setText(info.getPhone());
        } else {
            holder.phoneText.setText("");
        }
        holder.checkBox.setChecked(selectedFlags.get(position));
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    public void setMembers(List<GroupMemberInfo> members) {
        this.members = members;
        // Only grows the flags to the new size, adding false entries. The selected indices are
        // kept, so a tick at position 2 still marks whatever member is now at position 2.
        while (selectedFlags.size() < members.size()) {
            selectedFlags.add(false);
        }
    }

    public class MemberSelectViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatar;
        ImageView typeIcon;
        TextView nameText;
        TextView phoneText;
        CheckBox checkBox;

        public MemberSelectViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle the selection of the tapped member
                    int idx = getAdapterPosition();
                    // Ignores taps while getAdapterPosition reports -1 or a position past the end.
                    if (idx >= 0 && idx < getItemCount()) {
                        if (selectedFlags.get(idx)) {
                            selectedFlags.set(idx, false);
                            // indexOf gives the slot where idx is stored, and remove(int) deletes
                            // that slot. This requires flags and indices to stay in step.
                            selectedIndices.remove(selectedIndices.indexOf(idx));
                        } else {
                            selectedFlags.set(idx, true);
                            selectedIndices.add(idx);
                        }
                        // Refreshes just this row so its check box matches the flag.
                        notifyItemChanged(idx);
                    }
                }
            });
            avatar = itemView.findViewById(2131296641);
            typeIcon = itemView.findViewById(2131296642);
            nameText = itemView.findViewById(2131297119);
            phoneText = itemView.findViewById(2131297120);
            checkBox = itemView.findViewById(2131296413);
        }
    }
}
