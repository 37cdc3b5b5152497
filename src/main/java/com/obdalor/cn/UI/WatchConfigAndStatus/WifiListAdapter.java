/*
 * Shows a list of WifiInfo entries by their SSID and reports a tapped entry to a listener supplied
 * by SetWifiActivity. Each bind stores the entry on its holder, and the click handler reads it
 * from there when the tap happens.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;

import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiViewHolder>{
	private List<WifiInfo> wifiList;

	private SetWifiActivity.WifiItemListener selectListener;

	public WifiListAdapter(List<WifiInfo> wifiList, SetWifiActivity.WifiItemListener selectListener){
		this.wifiList = wifiList;
		this.selectListener = selectListener;
	}

	/**
	 * This only swaps the reference; the adapter must be notified for the list to redraw.
	 */
	public void setWifiList(List<WifiInfo> wifiList){
		this.wifiList = wifiList;
	}

	@Override
	public WifiViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi, parent, false);
		return new WifiViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final WifiViewHolder holder, int position) {
		// The bound entry is kept on the holder, and the click listener reads it at click time, so
		// a recycled row always reports the entry it currently shows.
		holder.wifi = wifiList.get(position);
		holder.ssidText.setText(holder.wifi.getSsid());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener, taps on a row do nothing.
				if(selectListener != null)selectListener.onWifiSelected(holder.wifi);
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null list shows no rows.
		return wifiList == null ? 0 : wifiList.size();
	}

	protected class WifiViewHolder extends RecyclerView.ViewHolder{
		protected WifiInfo wifi;
		private final TextView ssidText;
		public WifiViewHolder(View itemView) {
			super(itemView);
			ssidText = (TextView) itemView.findViewById(R.id.tvWifiStatus);
		}
	}
}
