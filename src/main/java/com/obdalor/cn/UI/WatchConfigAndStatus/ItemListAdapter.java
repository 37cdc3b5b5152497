/*
 * Shows a list of SettingItem rows, each with an icon, a label and an on/off state image, all
 * inflated from one fixed layout. Every bind copies the item's two click listeners onto the row
 * and onto its state image, so click handling lives in the SettingItem objects rather than in the
 * adapter.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;

import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder>{
	private List<SettingItem> items;

	public ItemListAdapter(List<SettingItem> items){
		this.items = items;
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting, parent,
				false);
		return new ItemViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ItemViewHolder holder, int position) {
		final SettingItem item = items.get(position);

		// A resource id of 0 is skipped, leaving whatever image the view already shows; the label
		// below works the same way.
		if (item.getIconRes() != 0) {
			holder.iconView.setImageResource(item.getIconRes());
		}

		if(item.getTextRes() != 0){
			holder.labelView.setText(item.getTextRes());
		}

		// State 0 shows the closed image and any other value shows the open one.
		if (item.getState() == 0){
			holder.stateIcon.setImageResource(R.drawable.img_close);
		}else{
			holder.stateIcon.setImageResource(R.drawable.img_open);
		}

		// Both listeners are replaced on every bind, so a recycled row never keeps the previous
		// item's handlers.
		holder.itemView.setOnClickListener(item.getClickListener());
		holder.stateIcon.setOnClickListener(item.getSwitchListener());
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * This only swaps the reference; the caller must notify the adapter for the rows to redraw.
	 */
	public void setItems(List<SettingItem> items){
		this.items = items;
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder{
		ImageView iconView;

		TextView labelView;

		ImageView stateIcon;

		public ItemViewHolder(View itemView) {
			super(itemView);
			iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
			labelView = (TextView) itemView.findViewById(R.id.tvTitle);
			stateIcon = (ImageView) itemView.findViewById(R.id.ivState);
		}
	}
}
