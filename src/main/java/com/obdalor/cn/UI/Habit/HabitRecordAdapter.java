/*
 * Shows a timeline of habit records, each with a date label, an icon and its content text.
 * bindHolder prints a date only where it differs from the record before it, so consecutive records
 * of one date share one label. The record type picks the icon: type 1 looks it up by the habit's
 * name, and type 11 shows a fixed icon with a clock. Records are shown in list order, so the
 * grouping depends on that order.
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
import com.obsalin.watch2.Iflytek.Model.Habit.HabitRecordInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.util.List;

public class HabitRecordAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<HabitRecordInfo> records;

    public HabitRecordAdapter(Context context, List<HabitRecordInfo> records) {
        this.context = context;
        this.records = records;
    }

    public HabitRecordAdapter.HabitRecordHolder createHolder(ViewGroup parent, int viewType) {
        return new HabitRecordAdapter.HabitRecordHolder(LayoutInflater.from(parent.getContext()).inflate(2131493007, parent, false));
    }

    public void bindHolder(HabitRecordAdapter.HabitRecordHolder holder, int position) {
        // A null list makes getItemCount return 0, so binding never reads from a null list.
        HabitRecordInfo info = (HabitRecordInfo)this.records.get(position);
        // createTime is in seconds and is formatted with DATE_FORMAT, so two records compare equal
        // below when their formatted dates match.
        String dateTime = DateUtils.formatSeconds(info.getCreateTime().longValue(), DateUtils.DATE_FORMAT);
        // The first row and every type 11 record show their date whatever precedes them.
        if(position <= 0 || info.getType() == 11) {
            holder.timeText.setText(dateTime);
        } else {
            HabitRecordInfo previous = (HabitRecordInfo)this.records.get(position - 1);
            String preTime = DateUtils.formatSeconds(previous.getCreateTime().longValue(), DateUtils.DATE_FORMAT);
            // On the same date as the previous record, the text is cleared rather than left alone,
            // because a recycled holder may still show an older date. Dates A, A, B display as A,
            // blank, B.
            if(preTime.equals(dateTime)) {
                holder.timeText.setText("");
            } else {
                holder.timeText.setText(dateTime);
            }
        }

        if(info.getType() == 1) {
            holder.timeIcon.setVisibility(View.GONE);
            // A type 1 record whose name equals the same string used by HabitPickAdapter's
            // trailing row gets that row's icon. Other names go through getIconRes.
            if(info.getGoodHabitName().equals(this.context.getString(2131755370))) {
                holder.habitIcon.setImageResource(2131231013);
            } else {
                int iconRes = HabitResources.getIconRes(this.context, info.getGoodHabitName());
                holder.habitIcon.setImageResource(iconRes);
            }
        } else if(info.getType() == 11) {
            // Types other than 1 and 11 change neither icon view.
            holder.timeIcon.setVisibility(View.VISIBLE);
            holder.habitIcon.setImageResource(2131231029);
        }

        holder.contentText.setText(info.getContent());
    }

    @Override
    public int getItemCount() {
        return this.records == null?0:this.records.size();
    }

    /**
     * Swaps the list reference without notifying the RecyclerView.
     */
    public void setRecords(List<HabitRecordInfo> records) {
        this.records = records;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((HabitRecordAdapter.HabitRecordHolder)holder, position);
    }

    protected class HabitRecordHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        ImageView timeIcon;
        TextView contentText;
        ImageView habitIcon;

        public HabitRecordHolder(View itemView) {
            super(itemView);
            this.timeText = (TextView)itemView.findViewById(2131297073);
            this.timeIcon = (ImageView)itemView.findViewById(R.id.clock);
            this.contentText = (TextView)itemView.findViewById(2131297068);
            this.habitIcon = (ImageView)itemView.findViewById(R.id.icon);
        }
    }
}
