/*
 * Shows a list of class-time entries in a RecyclerView, one row per entry, using a row layout id
 * given by the caller. onBindViewHolder turns each entry into a time range, a week-day line, a
 * title line and an open or closed status image. The week-day line is built from string resources
 * loaded once in the constructor. Row clicks go to the item click listener. Taps on the status
 * image go to the child click listener, but only if that listener was set before the rows were
 * created.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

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
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ClassTimeAdapter extends RecyclerView.Adapter<ClassTimeAdapter.ClassTimeViewHolder> {
	private Context context;

	private List<ClassTimeInfo> classTimes;

	private List<String> weekDayLabels;

	private int layoutResId;

	/**
	 * The row at this index is drawn selected; -1 matches no adapter position, so no row is
	 * selected.
	 */
	private int selectedPosition = -1;

	/**
	 * All of these are built once in the constructor from string resources. defaultWeekText and
	 * defaultTitleText are the prefixes that every week line and title line starts with.
	 */
	private String weekLabel, weekDelimiter, suffix, emptyLabel, defaultWeekText, defaultTitleText;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

	private String[] weekDayNames = {"1", "2", "3", "4", "5", "6", "7"};

	private OnItemClickListener itemClickListener;

	private OnItemChildClickListener itemChildClickListener;

	public ClassTimeAdapter(Context context, List<ClassTimeInfo> classTimes, int layoutId) {
		this.context = context;
		this.classTimes = classTimes;
		this.layoutResId = layoutId;
		weekDayLabels = new ArrayList<>();
		// Index 0 to 6 of this list holds the label for week day 1 to 7, matching the idx - 1
		// lookup in onBindViewHolder.
		weekDayLabels.add(context.getString(R.string.one));
		weekDayLabels.add(context.getString(R.string.two));
		weekDayLabels.add(context.getString(R.string.three));
		weekDayLabels.add(context.getString(R.string.four));
		weekDayLabels.add(context.getString(R.string.five));
		weekDayLabels.add(context.getString(R.string.six));
		weekDayLabels.add(context.getString(R.string.seven));

		weekLabel = context.getString(R.string.week_selection);
		weekDelimiter = context.getString(R.string.comma);
		suffix = context.getString(R.string.colon);
		emptyLabel = context.getString(R.string.none);
		defaultWeekText = weekLabel.concat(suffix);
		defaultTitleText = emptyLabel.concat(suffix);
	}

	@Override
	public ClassTimeViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot is false because RecyclerView adds the row itself. The parent is still
		// passed so the row's layout params are resolved against it.
		View itemView = inflater.inflate(layoutResId, parent, false);
		return new ClassTimeViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ClassTimeViewHolder holder, int position) {
		ClassTimeInfo timeInfo = classTimes.get(position);
		// Begin and end times are multiplied by 1000, so they are treated as seconds and turned
		// into the milliseconds that Date expects.
		Date startTime = new Date(timeInfo.getBeginTime() * 1000);
		Date endTime = new Date(timeInfo.getEndTime() * 1000);
		String timeText = ClassTimeInfo.CLASSTIME_SDF.format(startTime) + "-" + ClassTimeInfo.CLASSTIME_SDF.format(endTime);
		holder.timeText.setText(timeText);
		List<Integer> weekArray = timeInfo.getWeekIntList();
		String weekText = defaultWeekText;
		// Example: a week list of [1, 3, 9] gives defaultWeekText, then label one, the delimiter
		// and label three; 9 is outside 1 to 7 and is dropped. A null or empty list, or one with
		// no value in range, leaves only defaultWeekText.
		if(weekArray != null && !weekArray.isEmpty()){
			for(Integer idx : weekArray){
				if(idx > 0 && idx <=7){
					// Text still equal to the prefix means nothing has been appended yet, so the
					// delimiter goes only between labels, never before the first one.
					if(!weekText.equals(defaultWeekText)){
						weekText = weekText.concat(weekDelimiter);
					}
					weekText = weekText.concat(weekDayLabels.get(idx - 1));
				}
			}
		}
		holder.weekText.setText(weekText);
		// A null or empty title still shows the prefix on its own, so a recycled row never keeps
		// an earlier entry's title.
		if (!TextUtils.isEmpty(timeInfo.getTitle())) {
			holder.titleText.setText(defaultTitleText.concat(timeInfo.getTitle()));
		} else {
			holder.titleText.setText(defaultTitleText);
		}

		// Only status 1 shows the open image; any other value shows the closed one.
		if (timeInfo.getStatus() == 1){
			holder.statusIcon.setImageResource(R.drawable.img_open);
		} else {
			holder.statusIcon.setImageResource(R.drawable.img_close);
		}

		// Both branches set the state because rows are recycled; without the else branch a reused
		// row could stay selected.
		if (position == selectedPosition) {
			holder.itemView.setSelected(true);
		} else {
			holder.itemView.setSelected(false);
		}
	}

	@Override
	public int getItemCount() {
		return classTimes == null ? 0 : classTimes.size();
	}

	public ClassTimeInfo getItem(int position) {
		// Returns null when the list is null or empty. Otherwise the position must be in range,
		// because List.get throws for an index outside it.
		return classTimes == null || classTimes.isEmpty() ? null : classTimes.get(position);
	}

	public void setItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setItemChildClickListener(OnItemChildClickListener itemChildClickListener) {
		this.itemChildClickListener = itemChildClickListener;
	}

	/**
	 * This only swaps the reference; the caller must notify the adapter for the rows to redraw.
	 */
	public void setClassTimes(List<ClassTimeInfo> classTimes) {
		this.classTimes = classTimes;
	}

	public class ClassTimeViewHolder extends RecyclerView.ViewHolder {

		TextView timeText;

		TextView weekText;

		TextView titleText;

		ImageView statusIcon;

		ImageView extraIcon;

		public ClassTimeViewHolder(final View itemView) {
			super(itemView);

			timeText = (TextView) itemView.findViewById(R.id.tvHour);
			weekText = (TextView) itemView.findViewById(R.id.tvWeek);
			titleText = (TextView) itemView.findViewById(R.id.tvTitle);
			statusIcon = (ImageView) itemView.findViewById(R.id.switchStatus);
			extraIcon = (ImageView) itemView.findViewById(R.id.ivExtraIcon);

			itemView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(itemClickListener != null){
						// getAdapterPosition is read at click time, so the listener gets the row's
						// current position rather than the one it had when bound.
						itemClickListener.onItemClick(v, getAdapterPosition());
					}
				}
			});

			// This is checked once, when the holder is built. setItemChildClickListener must run
			// before rows are created, or the status images get no click handler.
			if (itemChildClickListener != null){
				statusIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						itemChildClickListener.onItemChildClick(v, getAdapterPosition());
					}
				});
			}
		}
	}
}
