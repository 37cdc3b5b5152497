/*
 * Binds each StudyProgressInfo to a row showing its date, its completion text and a detail icon
 * that is visible only when answer statistics are present. The adapter keeps the list reference it
 * is given rather than a copy, so entries the activity appends to that list are the ones it reads.
 * Row clicks go from the view holder to the registered listener with the row's current adapter
 * position.
 */
package com.obdalor.cn.UI.Study;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Model.Study.StudyProgressInfo;

import java.util.List;

public class StudyProgressAdapter extends RecyclerView.Adapter<StudyProgressAdapter.StudyProgressViewHolder>
{
    public StudyProgressAdapter(Context context, List<StudyProgressInfo> progressList)
    {
        this.context        =   context;
        this.progressList   =   progressList;
    }

    @Override
    public StudyProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view   =   LayoutInflater.from(context).inflate(R.layout.item_study_progress, parent, false);
        return new StudyProgressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StudyProgressAdapter.StudyProgressViewHolder holder, int position)
    {
        StudyProgressInfo info = progressList.get(position);

        if(!TextUtils.isEmpty(info.getStudyTime()))
        {
            holder.studyTimeView.setText(info.getStudyTime());
        }

        if(!TextUtils.isEmpty(info.getComplete()))
        {
            // The label resource is prefixed to the completion value, which for filler days is the
            // "no study" text.
            String completeText =   context.getString(R.string.complete_text) + info.getComplete();
            holder.completeView.setText(completeText);
        }

        if(info.getAnswerStatisticsInfo() == null)
        {
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without details
            // line up.
            holder.detailIcon.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.detailIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, because the activity may create its list after building
        // this adapter.
        return progressList == null ? 0 : progressList.size();
    }

    public void setItemClickListener(OnItemClickListener listener)
    {
        this.listener   =   listener;
    }

    /**
     * Replaces the held reference; it does not notify the view of any change by itself.
     */
    public void setProgressList(List<StudyProgressInfo> progressList) {
        this.progressList = progressList;
    }

    public class StudyProgressViewHolder extends RecyclerView.ViewHolder
    {
        TextView studyTimeView;
        TextView completeView;
        ImageView detailIcon;
        public StudyProgressViewHolder(View itemView)
        {
            super(itemView);
            studyTimeView   =   (TextView)itemView.findViewById(R.id.tv_study_date);
            completeView    =   (TextView)itemView.findViewById(R.id.tv_study_complete);
            detailIcon      =   (ImageView)itemView.findViewById(R.id.btn_study_detail);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null)
                    {
                        // The position is read at click time, so it follows the row even after
                        // items are added before it.
                        listener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    private Context context;
    private List<StudyProgressInfo> progressList;
    private OnItemClickListener listener;
}
