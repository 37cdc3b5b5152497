/*
 * Shows schedule reminders in a RecyclerView. Each row shows a time, a title that is either the
 * date or the list of repeat weekdays, the reminder content, and an on/off icon for the status.
 * Localized weekday names and repeat texts are read once in the constructor and reused on every
 * bind. Item and icon click listeners must be set before rows are created, because each view
 * holder checks them only once, in its constructor. A null list counts as zero rows.
 */
package com.obdalor.cn.UI.Schedule;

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
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日程列表适配器
 */

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {

    private Context context;// 上下文
    private List<ScheduleInfo> scheduleList;// 列表数据，可能为null
    private int itemLayoutRes;// 布局id
    /**
     * Index 0 is Sunday through index 6 Saturday, so a weekday code n from 1 to 7 maps to index n
     * - 1 in onBindViewHolder.
     */
    private List<String> weepDayNames;// 星期名称
    private String weekSeparator;// 星期分隔符
    private String noRepeatText;// 不重复
    private String everyDayText;// 每天
    private String weekPrefix;// “每星期”
    private String defaultRepeatText;// 星期和周期前缀的组合
    private String emptyText;// 内容前缀
    private OnItemClickListener itemClickListener;// 条目点击
    private OnItemChildClickListener childClickListener;// 子项点击
    private int selectedPosition = -1;// 选中的条目
    /**
     * Both formats take the device locale when the adapter is built and are reused on every bind.
     */
    private SimpleDateFormat yMdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());// 年月日
    private SimpleDateFormat hmFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());// 时分

    public ScheduleAdapter(Context context, List<ScheduleInfo> scheduleList, int itemLayoutRes) {
        this.context = context;
        this.scheduleList = scheduleList;
        this.itemLayoutRes = itemLayoutRes;

        weepDayNames = new ArrayList<>();// 所有星期集合
        weepDayNames.add(context.getString(R.string.SundayShort));// 星期天
        weepDayNames.add(context.getString(R.string.MondayShort));// 星期一
        weepDayNames.add(context.getString(R.string.TuesdayShort));// 星期二
        weepDayNames.add(context.getString(R.string.WednesdayShort));// 星期三
        weepDayNames.add(context.getString(R.string.ThursdayShort));// 星期四
        weepDayNames.add(context.getString(R.string.FridayShort));// 星期五
        weepDayNames.add(context.getString(R.string.SaturdayShort));// 星期六
        weekPrefix = context.getString(R.string.Week);// 每星期前缀
        weekSeparator = context.getString(R.string.make_sentence_comma);// 逗号
        noRepeatText = context.getString(R.string.NoRepeat);// 不重复
        everyDayText = context.getString(R.string.Everyday);// 每天
        // This text is both the start of a repeating item's title and the marker, in
        // onBindViewHolder, that no weekday name has been added yet.
        defaultRepeatText = weekPrefix.concat(everyDayText);// 星期和周期前缀的组合
        emptyText = "";// 内容前缀
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ScheduleViewHolder(LayoutInflater.from(context).inflate(itemLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final ScheduleViewHolder holder, int position) {
        // getItemCount returns 0 for a null list, so RecyclerView does not reach this get in that
        // case.
        ScheduleInfo scheduleInfo = scheduleList.get(position);// 获取列表中的一项
        String yMd = "";// 年月日格式数据
        String hm = "";// 时分格式数据
        // 如果时间不为空
        if (scheduleInfo.getDateTime() != null) {
            // The stored time is multiplied by 1000, so it is treated as seconds and turned into
            // the milliseconds Date expects. With no time, both texts stay blank.
            yMd = yMdFormat.format(new Date(scheduleInfo.getDateTime() * 1000));// 设置当前日期
            hm = hmFormat.format(new Date(scheduleInfo.getDateTime() * 1000));// 设置当前时间
        }
        // 重复类型为1时显示重复的星期
        if (scheduleInfo.getRepeat() == 1) {
            holder.dateView.setText(hm);// 设置时间
            // 获取重复的星期
            List<Integer> weekdays = scheduleInfo.getWeekdays();
            String weekday = defaultRepeatText;// 以星期和周期前缀的组合开头
            if (weekdays != null && !weekdays.isEmpty()) {
                for (Integer string : weekdays) {
                    // 只取1到7的星期
                    if (string > 0 && string <= 7) {
                        // While the text still equals the start value, no name has been added, so
                        // the first name gets no separator. For example, weekdays [1, 3, 9] give
                        // start + Sunday + separator + Tuesday, and 9 is skipped by the range
                        // check. With no valid codes the title stays at the start text.
                        if (!weekday.equals(defaultRepeatText)) {
                            weekday = weekday.concat(weekSeparator);// 添加逗号
                        }
                        weekday = weekday.concat(weepDayNames.get(string - 1));// 添加星期名称
                    }
                }
            }
            holder.titleView.setText(weekday);// 设置星期
        } else {// 单次时间
            // Any repeat value other than 1 is shown as a one-time item: the time in the date view
            // and the date in the title.
            holder.dateView.setText(hm);
            holder.titleView.setText(yMd);
        }

        if (!TextUtils.isEmpty(scheduleInfo.getContent())) {// 提醒内容不为空
            holder.contentView.setText(emptyText.concat(scheduleInfo.getContent()));// 显示提醒内容
        } else {
            // Setting text in both branches keeps a recycled row from showing an earlier row's
            // content.
            holder.contentView.setText(emptyText);// 显示空
        }

        // 状态1：开启
        if (scheduleInfo.getStatus() == 1) {
            holder.iconView.setImageResource(R.mipmap.switch_on);// 开启
        } else {
            // Any status other than 1, including unknown values, shows the off image.
            holder.iconView.setImageResource(R.mipmap.switch_off);// 关闭
        }

        // 记录选中的条目
        if (position == selectedPosition) {
            holder.itemView.setSelected(true);// 选中状态
        } else {
            holder.itemView.setSelected(false);// 非选中状态
        }

    }

    @Override
    public int getItemCount() {
        return null == scheduleList ? 0 : scheduleList.size();
    }

    public ScheduleInfo getItem(int position) {
        // A null or empty list returns null. For a non-empty list, an out-of-range position still
        // throws from List.get.
        if (null == scheduleList || scheduleList.isEmpty()) {
            return null;
        }
        return scheduleList.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        this.childClickListener = listener;
    }

    /**
     * 设置数据集
     */
    public void setScheduleList(List<ScheduleInfo> scheduleList) {
        // Only the reference is swapped. No change is signalled to RecyclerView here.
        this.scheduleList = scheduleList;
    }

    public class ScheduleViewHolder extends RecyclerView.ViewHolder {

        TextView dateView;// 时间
        TextView titleView;// 标题
        TextView contentView;// 内容
        ImageView iconView;// 开启图标
        ImageView secondIconView;

        public ScheduleViewHolder(View itemView) {
            super(itemView);

            dateView = (TextView) itemView.findViewById(R.id.dateView);
            titleView = (TextView) itemView.findViewById(R.id.titleView);
            contentView = (TextView) itemView.findViewById(R.id.contentView);
            iconView = (ImageView) itemView.findViewById(R.id.iconView);
            secondIconView = (ImageView) itemView.findViewById(R.id.secondIconView);

            // 条目点击
            if (null != itemClickListener) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so it follows items that have moved.
                        // RecyclerView gives NO_POSITION (-1) if the item is gone.
                        itemClickListener.onItemClick(v, getAdapterPosition());// 回调
                    }
                });
            }
            // 开关
            if (null != childClickListener) {
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        childClickListener.onItemChildClick(v, getAdapterPosition());// 回调
                    }
                });
            }

        }
    }
}
