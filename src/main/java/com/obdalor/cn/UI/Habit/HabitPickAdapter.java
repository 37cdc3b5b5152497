/*
 * Lists habits for picking, plus one trailing row that shows a fixed string and icon instead of a
 * habit. onCreateViewHolder and onBindViewHolder delegate to createHolder and bindHolder, and
 * every row uses the same layout and holder. Only the action text in a row is clickable, and its
 * listener is attached only if setOnItemClickListener ran before that holder was created.
 */
package com.obdalor.cn.UI.Habit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitInfo;

import java.util.List;

public class HabitPickAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<HabitInfo> habits;
    private OnItemClickListener itemClickListener;

    public HabitPickAdapter(Context context, List<HabitInfo> habits) {
        this.context = context;
        this.habits = habits;
    }

    public HabitPickAdapter.HabitPickHolder createHolder(ViewGroup parent, int viewType) {
        return new HabitPickAdapter.HabitPickHolder(LayoutInflater.from(parent.getContext()).inflate(2131493003, parent, false));
    }

    public void bindHolder(HabitPickAdapter.HabitPickHolder holder, int position) {
        // Positions at or past the list size take the fixed row, as does every position when the
        // list is null. For example, with 2 habits, position 2 is that row.
        if(this.habits != null && position < this.habits.size()) {
            HabitInfo info = (HabitInfo)this.habits.get(position);
            holder.contentText.setText(info.getContent());
            int iconRes = HabitResources.getIconRes(this.context, info.getContent());
            holder.iconView.setImageResource(iconRes);
        } else {
            holder.contentText.setText(this.context.getString(2131755370));
            holder.iconView.setImageResource(2131231013);
        }

    }

    @Override
    public int getItemCount() {
        // List size plus one for the trailing row, or one for a null list.
        return this.habits != null?this.habits.size() + 1:1;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((HabitPickAdapter.HabitPickHolder)holder, position);
    }

    /**
     * Swaps the list reference without notifying the RecyclerView.
     */
    public void setHabits(List<HabitInfo> habits) {
        this.habits = habits;
    }

    protected class HabitPickHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView contentText;
        TextView actionText;

        public HabitPickHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView)itemView.findViewById(R.id.icon);
            this.contentText = (TextView)itemView.findViewById(R.id.content);
            this.actionText = (TextView)itemView.findViewById(R.id.action);
            if(HabitPickAdapter.this.itemClickListener != null) {
                this.actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the adapter position at click time, so a click on the trailing
                        // row reports habits.size().
                        HabitPickAdapter.this.itemClickListener.onItemClick(v, HabitPickAdapter.HabitPickHolder.this.getAdapterPosition());
                    }
                });
            }

        }
    }
}
