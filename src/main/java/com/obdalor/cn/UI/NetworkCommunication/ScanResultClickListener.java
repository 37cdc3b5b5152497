package com.obdalor.cn.UI.NetworkCommunication;

import android.net.wifi.ScanResult;
import android.view.View;

/**
 * Scan Result点击回调
 */

public interface ScanResultClickListener {

    /**
     * @param item     被点中的项
     * @param itemView 该view
     */
    void onItemClick(ScanResult item, View itemView);
}
