/*
 * Holds the data for one row of ItemListAdapter: icon and text resource ids, an integer state, and
 * two click listeners, one for the whole row and one for the state image. Ids left at 0 make the
 * adapter skip the icon or text, and a state of 0 is drawn as off.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.view.View;

public class SettingItem {
	private int iconRes;

	private int textRes;

	private int state;

	private View.OnClickListener clickListener;
	private View.OnClickListener switchListener;

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public int getTextRes() {
		return textRes;
	}

	public void setTextRes(int textRes) {
		this.textRes = textRes;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public View.OnClickListener getSwitchListener() {
		return switchListener;
	}

	public void setSwitchListener(View.OnClickListener switchListener) {
		this.switchListener = switchListener;
	}
}
