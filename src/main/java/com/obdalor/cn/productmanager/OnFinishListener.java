/*
 * Callback fired once when ProductHelper's product-list fetch ends, success or failure.
 */
package com.obdalor.cn.productmanager;

public interface OnFinishListener {
	void onFinish();
}
