/*
 * Shows WatchBindInfo entries in RecyclerView rows built from a layout chosen by the caller. Each
 * row has an avatar, a line with the name and phone, and a relation line. Tapping a row passes the
 * entry it shows to an OnWatchClickListener. The holder stores the bound entry, so a click reports
 * the entry the row shows at that moment.
 */
package com.obdalor.cn.UI.WatchManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;

import java.util.List;

public class WatchBindAdapter extends RecyclerView.Adapter<WatchBindAdapter.WatchBindViewHolder> {

    private List<WatchBindInfo> items;
    private Context context;
    private OnWatchClickListener listener;
    /**
     * Layout id from the caller. It must contain views with ids avatar, name and relation, because
     * the holder casts them to RoundImageView and TextView.
     */
    private int layoutRes;

    public WatchBindAdapter(Context context, List<WatchBindInfo> items, int layoutRes, OnWatchClickListener listener) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;
        this.listener = listener;
    }

    @Override
    public WatchBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        WatchBindViewHolder holder = new WatchBindViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final WatchBindViewHolder holder, int position) {
        // Stored on the holder because the click listener below reads holder.bindInfo at tap time,
        // which is always the entry bound last.
        holder.bindInfo = items.get(position);

        // With no URL the avatar shows the default, so a recycled row drops the image it held.
        if (!TextUtils.isEmpty(holder.bindInfo.getHeadImageUrl())) {
            GlideImageLoader.with(context).load(holder.bindInfo.getHeadImageUrl())
                    .placeholder(R.drawable.icon_default_avatar_big).into(holder.avatar);
        } else {
            holder.avatar.setImageResource(R.drawable.icon_default_avatar_big);
        }

        // Name and phone show only together, joined by a space, for example "Anna 5551234". If
        // either one is empty the line is cleared so a reused row drops its old text.
        if (!TextUtils.isEmpty(holder.bindInfo.getName()) && !TextUtils.isEmpty(holder.bindInfo.getPhone())) {
            holder.nameView.setText(holder.bindInfo.getName() + " " + holder.bindInfo.getPhone());
        } else {
            holder.nameView.setText("");
        }

        if (!TextUtils.isEmpty(holder.bindInfo.getRelation())) {
            // The relation string resource is a format string that takes the relation as its only
            // argument.
            String relation = String.format(context.getString(R.string.relation), holder.bindInfo.getRelation());
            holder.relationView.setText(relation);
        } else {
            holder.relationView.setText("");
        }

        // A new listener is set on every bind. When the adapter was built with a null listener,
        // taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onWatchClick(holder.bindInfo);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class WatchBindViewHolder extends RecyclerView.ViewHolder {
        public final RoundImageView avatar;
        public final TextView nameView;
        public final TextView relationView;
        public WatchBindInfo bindInfo;

        public WatchBindViewHolder(View v) {
            super(v);
            avatar = (RoundImageView) v.findViewById(R.id.avatar);
            nameView = (TextView) v.findViewById(R.id.name);
            relationView = (TextView) v.findViewById(R.id.relation);
        }
    }

    /**
     * Callback for a row tap, given the WatchBindInfo shown in the tapped row.
     */
    public interface OnWatchClickListener {
        void onWatchClick(WatchBindInfo info);
    }
}
