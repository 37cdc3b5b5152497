/*
 * Lists watches as rows with an avatar, a name, a phone number and a check box, and allows only
 * one row to be ticked at a time. The choice is a single position, selectedPosition, which
 * onBindViewHolder compares with each row's position and which a tap moves. getSelectedPosition
 * reads the current choice back.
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
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.util.List;

public class WatchAdapter extends RecyclerView.Adapter<WatchAdapter.WatchViewHolder> {
    private Context context;
    private List<WatchInfo> watches;
    /**
     * Position of the ticked watch. A value matching no row, such as -1, leaves every box
     * unticked.
     */
    private int selectedPosition;

    public WatchAdapter(Context context, List<WatchInfo> watches, int selectedPosition) {
        this.context = context;
        this.watches = watches;
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    @Override
    public WatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_chat_watch, parent, false);
        return new WatchViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WatchViewHolder holder, final int position) {
        WatchInfo info = watches.get(position);
        // Both branches set an image, so a reused row never shows the previous watch's avatar. A
        // failed URL load shows the push icon instead.
        if (!TextUtils.isEmpty(info.getHeadImageUrl())) {
            GlideImageLoader.with(context).load(info.getHeadImageUrl())
                    .placeholder(R.drawable.ic_launcher_background).error(R.drawable.watch_icon_push)
                    .into(holder.avatar);
        } else {
            GlideImageLoader.with(context).load(R.drawable.watch_icon_push).into(holder.avatar);
        }
        // A blank name or number is written as "" so recycled rows don't keep old text.
        if (!TextUtils.isEmpty(info.getName())) {
            holder.nameText.setText(info.getName());
        } else {
            holder.nameText.setText("");
        }
        if (!TextUtils.isEmpty(info.getWatchPhoneNum())) {
            holder.phoneText.setText(info.getWatchPhoneNum());
        } else {
            holder.phoneText.setText("");
        }
        // Compared fresh on every bind, so moving selectedPosition and rebinding the affected rows
        // is enough to update the boxes.
        holder.checkBox.setChecked(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return watches.size();
    }

    public class WatchViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatar;
        ImageView typeIcon;
        TextView nameText;
        TextView phoneText;
        CheckBox checkBox;

        public WatchViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single choice: move the selection to the tapped watch
                    int idx = getAdapterPosition();
                    // A tap on the row already ticked, or one made while getAdapterPosition
                    // returns -1, changes nothing.
                    if (idx >= 0 && idx < getItemCount() && idx != selectedPosition) {
                        int previousIdx = selectedPosition;
                        selectedPosition = idx;
                        // Both rows are rebound: the old one to untick and the new one to tick.
                        // Moving from 2 to 4 refreshes only positions 2 and 4.
                        notifyItemChanged(previousIdx);
                        notifyItemChanged(selectedPosition);
                    }
                }
            });

            avatar = itemView.findViewById(2131296699);
            typeIcon = itemView.findViewById(2131296700);
            nameText = itemView.findViewById(2131297163);
            phoneText = itemView.findViewById(2131297164);
            checkBox = itemView.findViewById(2131296416);
        }
    }
}
