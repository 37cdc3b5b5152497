/*
 * WheelView calls this only when the index really changes.
 */
package com.obdalor.cn.UI.CustomView.WheelView;

/** Told when a wheel's current item changes (indexes into the wheel's adapter). */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
