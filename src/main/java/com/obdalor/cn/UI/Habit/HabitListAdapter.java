/*
 * Shows a list of habits with one extra row after the last habit, using two view types.
 * getItemCount and getItemViewType agree that position habits.size() is the extra row, or position
 * 0 when the list is null. onCreateViewHolder inflates a different layout for that row, and
 * onBindViewHolder fills only habit rows. Click listeners are read when each holder is built, so
 * the setters must run before the RecyclerView creates rows. A listener set later does not reach
 * rows that already exist.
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
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemChildClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HabitListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static int TYPE_ITEM = 0;
    private static int TYPE_FOOTER = 1;
    private Context context;
    private List<HabitInfo> habits;
    private OnItemClickListener itemClickListener;
    private OnItemChildClickListener contentClickListener;
    private OnItemChildClickListener statusClickListener;
    /**
     * Formats a habit's time as 24-hour hour and minute in the device's default locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Keeps a reference to the given list, not a copy.
     */
    public HabitListAdapter(Context context, List<HabitInfo> list) {
        this.context = context;
        this.habits = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than TYPE_ITEM gets the extra-row holder, so only the two types from
        // getItemViewType are expected here.
        return (RecyclerView.ViewHolder)(viewType == TYPE_ITEM?new HabitListAdapter.HabitHolder(LayoutInflater.from(parent.getContext()).inflate(2131493000, parent, false)):new HabitListAdapter.AddHolder(LayoutInflater.from(parent.getContext()).inflate(2131492997, parent, false)));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof HabitListAdapter.HabitHolder) {
            // Only habit rows reach this branch, and getItemViewType gives TYPE_ITEM only below
            // habits.size(), so the index is in range.
            HabitInfo info = (HabitInfo)this.habits.get(position);
            String time = "";
            if(info.getDateTime() != null) {
                // The stored time is in seconds, and multiplying by 1000 gives the milliseconds
                // Date expects, e.g. 3600 becomes 3600000. A null time leaves the string empty.
                time = this.timeFormat.format(new Date(info.getDateTime().longValue() * 1000L));
            }

            HabitListAdapter.HabitHolder habitHolder = (HabitListAdapter.HabitHolder)holder;
            habitHolder.contentText.setText(info.getContent());
            // The icon is found by matching the content text against the preset names in
            // HabitResources.getIconRes.
            int iconRes = HabitResources.getIconRes(this.context, info.getContent());
            habitHolder.iconView.setImageResource(iconRes);
            // Status 0 hides the time and status 1 shows the formatted time. Any other status
            // changes neither view.
            if(info.getStatus().intValue() == 0) {
                habitHolder.statusIcon.setImageResource(2131231004);
                habitHolder.timeText.setVisibility(View.GONE);
            } else if(info.getStatus().intValue() == 1) {
                habitHolder.statusIcon.setImageResource(2131231005);
                habitHolder.timeText.setText(time);
                habitHolder.timeText.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        // One more than the list size, for the extra row, so 3 habits give 4 rows. A null list
        // still yields that single row.
        return this.habits != null?this.habits.size() + 1:1;
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to habits.size() is the extra row. With a null list the only
        // position, 0, is that row.
        return this.habits != null && position != this.habits.size()?TYPE_ITEM:TYPE_FOOTER;
    }

    /**
     * Replaces the reference without notifying, so the caller must call a notify method for the
     * list to redraw.
     */
    public void setHabits(List<HabitInfo> list) {
        this.habits = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnContentClickListener(OnItemChildClickListener listener) {
        this.contentClickListener = listener;
    }

    public void setOnStatusClickListener(OnItemChildClickListener listener) {
        this.statusClickListener = listener;
    }

    /**
     * Holder for the extra row. The whole row reports clicks to itemClickListener with its adapter
     * position, which is habits.size().
     */
    protected class AddHolder extends RecyclerView.ViewHolder {
        public AddHolder(View itemView) {
            super(itemView);
            if(HabitListAdapter.this.itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HabitListAdapter.this.itemClickListener.onItemClick(v, HabitListAdapter.AddHolder.this.getAdapterPosition());
                    }
                });
            }

        }
    }

    /**
     * Holder for a habit row. Clicks on the status icon and on the time text both go to
     * contentClickListener, and the more icon goes to statusClickListener. Each passes the
     * holder's adapter position at click time.
     */
    protected class HabitHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        ImageView statusIcon;
        ImageView moreIcon;
        TextView contentText;
        TextView timeText;

        public HabitHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView)itemView.findViewById(R.id.icon);
            this.statusIcon = (ImageView)itemView.findViewById(R.id.status_bar);
            this.moreIcon = (ImageView)itemView.findViewById(R.id.more);
            this.contentText = (TextView)itemView.findViewById(R.id.content);
            this.timeText = (TextView)itemView.findViewById(R.id.time);
            if(HabitListAdapter.this.contentClickListener != null) {
                this.statusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HabitListAdapter.this.contentClickListener.onItemChildClick(v, HabitListAdapter.HabitHolder.this.getAdapterPosition());
                    }
                });
                this.timeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HabitListAdapter.this.contentClickListener.onItemChildClick(v, HabitListAdapter.HabitHolder.this.getAdapterPosition());
                    }
                });
            }

            if(HabitListAdapter.this.statusClickListener != null) {
                this.moreIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HabitListAdapter.this.statusClickListener.onItemChildClick(v, HabitListAdapter.HabitHolder.this.getAdapterPosition());
                    }
                });
            }

        }
    }
}
