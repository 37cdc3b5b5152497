/*
 * Shows electronic fences as RecyclerView rows inflated from a layout id chosen by the caller.
 * Each bind writes a title from the fence name, a trigger line that describeTime builds from the
 * fence type, trigger time and repeat days, a range in meters, and an enabled or disabled icon.
 * Label strings are read from resources once in the constructor and reused on every bind. Row and
 * icon clicks go to listeners that each view holder picks up when it is created.
 */
package com.obdalor.cn.UI.Map;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemChildClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;

import java.util.ArrayList;
import java.util.List;

public class FenceAdapter extends RecyclerView.Adapter<FenceAdapter.FenceViewHolder>
{
    private Context context;
    private int layoutId;
    private List<ElectronicFenceInfo> fences;

    private List<String> weekNames;

    private int selectedPosition = -1;

    private OnItemClickListener itemClickListener;
    private OnItemChildClickListener iconClickListener;

    private String separator;
    private String colon;
    private String rangeText;
    private String rangeLabel;
    private String enableText;
    private String enableLabel;
    private String triggerText;
    private String triggerLabel;
    private String repeatLabel;

    public FenceAdapter(Context context, List<ElectronicFenceInfo> fences, int layoutId)
    {
        this.context = context;
        this.fences = fences;
        this.layoutId = layoutId;

        weekNames = new ArrayList<>();
        weekNames.add(context.getString(R.string.str_week_sun));
        weekNames.add(context.getString(R.string.str_week_mon));
        weekNames.add(context.getString(R.string.str_week_tue));
        weekNames.add(context.getString(R.string.str_week_wed));
        weekNames.add(context.getString(R.string.str_week_thu));
        weekNames.add(context.getString(R.string.str_week_fri));
        weekNames.add(context.getString(R.string.str_week_sat));

        // Each label gets the colon appended here so binding only concatenates the value, e.g. the
        // enable label, the colon and the fence name make the title.
        separator = context.getString(R.string.str_word_separator);
        colon = context.getString(R.string.str_colon);
        repeatLabel = context.getString(R.string.str_repeat);
        enableLabel = context.getString(R.string.str_enable);
        enableText = enableLabel.concat(colon);
        triggerLabel = context.getString(R.string.str_trigger);
        triggerText = triggerLabel.concat(colon);
        rangeLabel = context.getString(R.string.str_range);
        rangeText = rangeLabel.concat(colon);
    }

    @Override
    public FenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new FenceViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(FenceViewHolder holder, int position)
    {
        ElectronicFenceInfo fence = fences.get(position);
        // A fence with a null or empty name leaves the title view as it was.
        if (!TextUtils.isEmpty(fence.getName()))
        {
            String title = enableText.concat(fence.getName());
            holder.titleText.setText(title);
        }

        String trigger = triggerText + " " + describeTime(context, fence);
        holder.triggerText.setText(trigger);
        String range = rangeText.concat(fence.getRange() + context.getString(R.string.str_meter));
        holder.rangeText.setText(range);
        // Only an enable value of 1 counts as enabled; any other value shows the disabled icon.
        if (fence.getEnable() == 1)
        {
            holder.enableIcon.setImageResource(R.drawable.fence_enable);
        }
        else
        {
            holder.enableIcon.setImageResource(R.drawable.fence_disable);
        }
    }

    @Override
    public int getItemCount()
    {
        return fences == null ? 0 : fences.size();
    }

    public ElectronicFenceInfo getFence(int position)
    {
        // Returns null for a null or empty list; a position outside a non-empty list still throws
        // IndexOutOfBoundsException from List.get.
        return fences == null || fences.isEmpty() ? null : fences.get(position);
    }

    /**
     * Must be set before the adapter creates its view holders: each holder checks the listener
     * once in its constructor, so holders made earlier get no row click handler.
     */
    public void setItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    /**
     * Same rule as the item listener: set it before holders are created, or the enable icon of
     * existing rows keeps no click handler.
     */
    public void setIconClickListener(OnItemChildClickListener listener)
    {
        iconClickListener = listener;
    }

    public void setFences(List<ElectronicFenceInfo> list)
    {
        fences = list;
    }

    /**
     * Builds the trigger text as a phrase for the fence type, followed for type 0 by the repeat
     * days. Types 0 and 1 put the trigger time before the arrive or leave string, types 2 and 3
     * use a fixed string with no time, and any other type gives an empty string.
     */
    private String describeTime(Context context, ElectronicFenceInfo fence)
    {
        // Sunday comes first, so a day number n from the fence maps to index n - 1: 1 is Sunday, 7
        // is Saturday.
        List<String> weekNames = new ArrayList<>();
        weekNames.add(context.getString(R.string.str_week_sun));
        weekNames.add(context.getString(R.string.str_week_mon));
        weekNames.add(context.getString(R.string.str_week_tue));
        weekNames.add(context.getString(R.string.str_week_wed));
        weekNames.add(context.getString(R.string.str_week_thu));
        weekNames.add(context.getString(R.string.str_week_fri));
        weekNames.add(context.getString(R.string.str_week_sat));

        String time = "";

        if (fence.getType() == 0)
        {
            time = time.concat(fence.getTriggerTime() + context.getString(R.string.str_arrived));
        }
        else if (fence.getType() == 1)
        {
            time = time.concat(fence.getTriggerTime() + context.getString(R.string.str_leave));
        }
        else if (fence.getType() == 2)
        {
            time = time.concat(context.getString(R.string.str_arrived_leave));
        }
        else if (fence.getType() == 3)
        {
            time = time.concat(context.getString(R.string.str_arrived_leave_disappear));
        }

        // Example: a type 0 fence with days [2, 4] and trigger time T gives T and the arrived
        // string, a space, then the repeat label, Monday, the separator and Wednesday.
        if (fence.getType() == 0)
        {
            String label = context.getString(R.string.str_repeat);
            String repeat = "";
            List<Integer> list = fence.getWeekIntList();
            // A null or empty day list leaves repeat empty, so the result ends with the space
            // added below.
            if (list != null && !list.isEmpty())
            {
                repeat = label;
                for (Integer integer : list)
                {
                    // Day numbers outside 1 to 7 are skipped, so they never index past the seven
                    // names.
                    if (integer > 0 && integer <= 7)
                    {
                        // repeat still equals the bare label until the first day is added, so the
                        // separator only goes between days and never right after the label.
                        if (!repeat.equals(label))
                        {
                            repeat = repeat.concat(context.getString(R.string.str_word_separator));
                        }

                        repeat = repeat.concat(weekNames.get(integer - 1));
                    }
                }
            }

            time = time + " " + repeat;
        }

        return time;
    }

    public class FenceViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleText;
        TextView triggerText;
        TextView rangeText;
        ImageView enableIcon;
        ImageView extraIcon;

        public FenceViewHolder(View itemView)
        {
            super(itemView);

            titleText = (TextView) itemView.findViewById(2131297101);
            triggerText = (TextView) itemView.findViewById(R.id.tv_action);
            rangeText = (TextView) itemView.findViewById(R.id.tv_range);
            enableIcon = (ImageView) itemView.findViewById(R.id.iv_enable);
            extraIcon = (ImageView) itemView.findViewById(R.id.iv_more);

            // Clicks report getAdapterPosition at click time, which follows moves in the list but
            // can be RecyclerView.NO_POSITION while a layout change is pending.
            if (itemClickListener != null)
            {
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }

            if (iconClickListener != null)
            {
                enableIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        iconClickListener.onItemChildClick(view, getAdapterPosition());
                    }
                });
            }
        }
    }
}
