/*
 * Shows a list of completed targets, each row with a colored bar, its content text and a points
 * label. RecyclerView's create and bind callbacks delegate to inflateViewHolder and bindItem.
 * bindItem reads the TargetCompleteDetailInfo at the given position from the list the adapter
 * holds.
 */
package com.obdalor.cn.UI.Habit;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Model.Habit.TargetCompleteDetailInfo;

import java.util.List;

public class TargetCompleteAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<TargetCompleteDetailInfo> items;

    public TargetCompleteAdapter(Context context, List<TargetCompleteDetailInfo> items) {
        this.context = context;
        this.items = items;
    }

    public TargetViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        TargetViewHolder holder = new TargetViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_target_complete,
                                                                                                   parent,
                                                                                                   false));
        return holder;
    }

    public void bindItem(TargetViewHolder holder, int position) {
        TargetCompleteDetailInfo info = items.get(position);
        // Color.parseColor expects a string such as #RRGGBB or a known color name, and throws
        // IllegalArgumentException for anything else.
        holder.colorBar.setBackgroundColor(Color.parseColor(info.getColor()));

        holder.contentView.setText(info.getContent());
        // The target_points string resource serves as a format pattern, filled with the item's
        // points.
        holder.pointsView.setText(String.format(context.getString(R.string.target_points), info.getPoints()));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TargetViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // A null list, which the constructor and setItems both accept, yields zero rows.
        return (items == null ? 0 : items.size());
    }

    /**
     * This only swaps the list; callers must call notifyDataSetChanged for the rows to refresh.
     */
    public void setItems(List<TargetCompleteDetailInfo> items) {
        this.items = items;
    }

    protected class TargetViewHolder extends RecyclerView.ViewHolder {
        ImageView colorBar;
        TextView contentView;
        TextView pointsView;

        public TargetViewHolder(View view) {
            super(view);

            colorBar = (ImageView)view.findViewById(R.id.colorBar);
            contentView = (TextView)view.findViewById(R.id.contentView);
            pointsView = (TextView)view.findViewById(R.id.pointsView);
        }
    }
}
