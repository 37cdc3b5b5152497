/*
 * Fills a popup-menu list with two fixed rows, a bind-watch entry at position 0 and a bind-robot
 * entry at position 1, followed by one row per watch from the watch manager's list. getItemCount
 * and onBindViewHolder both read that list from AppManager on every call, and rows from position 2
 * map to list index position minus 2, so the two must agree on that offset. A tap hands the row's
 * WatchInfo, null for the fixed rows, and its position to the listener given at construction.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Shared.PopMenuAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoader;

import java.io.Serializable;
import java.util.List;

public class TitleAdapter extends PopMenuAdapter<TitleAdapter.WatchViewHolder> implements Serializable {


	private static final long serialVersionUID = -267692729894282666L;

	public interface OnWatchClickListener {
		void onWatchClick(WatchInfo watchInfo, int position);
	}

	private final OnWatchClickListener onWatchClickListener;

	private final Context context;

	/**
	 * context is kept for image loading in onBindViewHolder; the listener may be null, in which
	 * case taps do nothing.
	 */
	public TitleAdapter(Context context, OnWatchClickListener onWatchClickListener) {
		this.onWatchClickListener = onWatchClickListener;
		this.context = context;
	}

	@Override
	public WatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new WatchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_device_pop_menu_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final WatchViewHolder holder, final int position) {
		// Positions 0 and 1 clear watchInfo so that a recycled holder that last showed a watch
		// reports null on click.
		if (position == 0) {
			holder.watchInfo = null;

			holder.icon.setImageResource(R.drawable.add);

			holder.battery.setVisibility(View.INVISIBLE);
			holder.name.setText(R.string.bind_watch);
			holder.name.setTextColor(holder.itemView.getResources().getColor(R.color.text_color_cell_9));

			holder.notification.setVisibility(View.INVISIBLE);
		} else if (position == 1) {
			holder.watchInfo = null;

			holder.icon.setImageResource(R.drawable.add);

			holder.battery.setVisibility(View.INVISIBLE);
			holder.name.setText(R.string.bind_robot);
			holder.name.setTextColor(holder.itemView.getResources().getColor(R.color.text_color_cell_9));

			holder.notification.setVisibility(View.INVISIBLE);
		} else {
			List<WatchInfo> watchs = AppManager.getInstance().getWatchManager().getWatchInfoList();
			if (watchs == null) {
				return;
			}
			// Position 2 maps to list index 0; e.g. with three watches getItemCount is 5 and
			// positions 2 to 4 read indexes 0 to 2.
			holder.watchInfo = watchs.get(position - 2);
			if (holder.watchInfo == null) {
				return;
			}
			// A non-empty head image URL loads with headimage_default as placeholder and face_01
			// on error; an empty one shows face_01 directly.
			if (!TextUtils.isEmpty(holder.watchInfo.getHeadImageUrl())) {

				ImageLoader.with(context).load(holder.watchInfo.getHeadImageUrl())
						.placeholder(R.drawable.headimage_default).error(R.drawable.face_01).into(holder.icon);
			} else {
				ImageLoader.with(context).load(R.drawable.face_01).into(holder.icon);
			}
			int electricity = holder.watchInfo.getElectricity();
			// Electricity indexes MainActivity.electricityIconIds directly; a value outside 0 to
			// length-1 leaves the battery image as it was.
			if (electricity >= 0 && electricity < MainActivity.electricityIconIds.length) {
				holder.battery.setImageResource(MainActivity.electricityIconIds[electricity]);
			}

			if (TextUtils.isEmpty(holder.watchInfo.getName())) {
				holder.name.setText("");
			} else {
				holder.name.setText(holder.watchInfo.getName());
			}
			String currentWatchId = AppManager.getInstance().getWatchManager().getCurrentWatchId();
			// Only the row whose watch id equals the current watch id is marked selected; a null
			// current id selects none.
			if (currentWatchId != null && currentWatchId.equals(holder.watchInfo.getId())) {
				holder.itemView.setSelected(true);
			} else {
				holder.itemView.setSelected(false);
			}
		}
		// The listener is set afresh on each bind and captures this bind's position and holder,
		// whose watchInfo is read at tap time.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onWatchClickListener != null) {
					onWatchClickListener.onWatchClick(holder.watchInfo, position);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		List<WatchInfo> watchs = AppManager.getInstance().getWatchManager().getWatchInfoList();

		// The 2 accounts for the fixed rows, so a null list still yields the two bind entries.
		return 2 + (watchs == null ? 0 : watchs.size());
	}

	class WatchViewHolder extends RecyclerView.ViewHolder {

		RoundImageView icon;
		ImageView battery;
		TextView name;
		ImageView notification;
		WatchInfo watchInfo;

		public WatchViewHolder(View itemView) {
			super(itemView);

			icon = (RoundImageView) itemView.findViewById(R.id.iv_item_icon);
			battery = (ImageView) itemView.findViewById(R.id.iv_item_battery);
			name = (TextView) itemView.findViewById(R.id.tv_item_name);
			notification = (ImageView) itemView.findViewById(R.id.iv_item_notification);

		}
	}
}
