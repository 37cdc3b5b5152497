/*
 * Builds the rows of a watch-picker menu: fixed action rows at the top, then one row per watch
 * from the shared watch manager model. The number of fixed rows is set once in the constructor
 * from the app's language check, and onBindViewHolder and getItemCount both use it to map adapter
 * positions to list indices. Watch data is read from AppManager on each bind and count call, not
 * stored in the adapter. Clicks on any row go to the WatchClickListener with the row's watch, or
 * null for a fixed row, plus its position.
 */
package com.obdalor.cn.UI.Home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.PopMenuAdapter;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.io.Serializable;
import java.util.List;

public class TitleAdapter extends PopMenuAdapter<TitleAdapter.WatchViewHolder> implements Serializable {
    private static final long serialVersionUID = -267692729894282666L;
    // Number of fixed rows shown before the watch list (the Chinese build has one more).
    private int CUSTOM_ADD_ITEM_COUNT = 0;
    private final WatchClickListener onWatchClickListener;
    private final Context context;

    /**
     * Gets the watch behind the tapped row, or null for a fixed action row, so callers can tell
     * action rows from watches.
     */
    public interface WatchClickListener {
        void onWatchSelected(WatchInfo selectedWatch, int position);
    }

    public TitleAdapter(Context context, WatchClickListener onWatchClickListener) {
        this.onWatchClickListener = onWatchClickListener;
        this.context = context;

        // Chinese builds get a bind row and a connect row; other builds get only the bind row.
        if (WatchApplication.getInstance().isChinese()) {
            CUSTOM_ADD_ITEM_COUNT = 2;
        }else{
            CUSTOM_ADD_ITEM_COUNT = 1;
        }
    }

    @Override
    public WatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WatchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.title_item, parent, false));
    }

    @Override
    public void onBindViewHolder(WatchViewHolder holder, final int position) {
        // Position 0 is always the "bind watch" action row, which has no watch, a plus icon, blue
        // text and no battery or check icon.
        if (position == 0) {
            holder.watch = null;
            holder.avatar.setImageResource(R.drawable.label_add);
            holder.electricityIcon.setVisibility(View.INVISIBLE);
            holder.nameText.setText(R.string.bind_watch);
            holder.nameText.setTextColor(holder.itemView.getResources().getColor(R.color.blue_4e9ef8));
            holder.checkIcon.setVisibility(View.INVISIBLE);
        } else if (WatchApplication.getInstance().isChinese() && position == 1) {
            holder.watch = null;
            holder.avatar.setImageResource(R.drawable.label_add);
            holder.electricityIcon.setVisibility(View.INVISIBLE);
            holder.nameText.setText(R.string.connect_watch);
            holder.nameText.setTextColor(holder.itemView.getResources().getColor(R.color.blue_4e9ef8));
            holder.checkIcon.setVisibility(View.INVISIBLE);

        } else {
            // The list is fetched again at bind time, so the model and getItemCount must agree or
            // the index below can go out of range.
            List<WatchInfo> watches = AppManager.getInstance().getWatchManagerModel().getWatchList();
            if (watches == null) return;
            // Removes the fixed rows from the position: with two fixed rows, position 3 maps to
            // watch index 1.
            holder.watch = watches.get(position - CUSTOM_ADD_ITEM_COUNT);
            if (holder.watch == null) return;

            if (!TextUtils.isEmpty(holder.watch.getHeadImageUrl())) {
                // A remote avatar shows avatar_boy while loading and avatar if loading fails;
                // watches without a URL get the local avatar.
                GlideImageLoader.with(context).load(holder.watch.getHeadImageUrl()).placeholder(R.drawable.avatar_boy).error(R.drawable.avatar).into(holder.avatar);
            }else {
                GlideImageLoader.with(context).load(R.drawable.avatar).into(holder.avatar);
            }

            int elec = holder.watch.getElectricity();
            // The battery level is used directly as an index into MainActivity.batteryIcons, and
            // only values within the array's bounds change the icon.
            if (elec >= 0 && elec < MainActivity.batteryIcons.length) {
                holder.electricityIcon.setImageResource(MainActivity.batteryIcons[elec]);
            }
            if (TextUtils.isEmpty(holder.watch.getName())) {
                holder.nameText.setText("");
            } else {
                holder.nameText.setText(holder.watch.getName());
            }

            String defaultWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
            // Marks the row as selected when its watch is the current watch. The null check avoids
            // calling equals on a missing current id.
            if (defaultWatchId != null && defaultWatchId.equals(holder.watch.getId())) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }
        }

        // Runs for every row type, including the fixed rows, where holder.watch is null.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onWatchClickListener != null) {
                    onWatchClickListener.onWatchSelected(holder.watch, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Number of watches plus the fixed rows, so a null or empty list still shows the action
        // rows.
        List<WatchInfo> bindWatches = AppManager.getInstance().getWatchManagerModel().getWatchList();
        return (bindWatches == null ? 0 : bindWatches.size()) + CUSTOM_ADD_ITEM_COUNT;
    }

    /**
     * Holds the row's views and the watch it is bound to; watch is null for the fixed action rows.
     */
    class WatchViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatar;
        ImageView electricityIcon;
        TextView nameText;
        WatchInfo watch;
        ImageView checkIcon;

        public WatchViewHolder(View itemView) {
            super(itemView);
            avatar = (RoundImageView) itemView.findViewById(R.id.head);
            electricityIcon = (ImageView) itemView.findViewById(R.id.electricity);
            nameText = (TextView) itemView.findViewById(R.id.name);
            checkIcon = (ImageView) itemView.findViewById(R.id.check_icon);
        }
    }
}
