package com.obdalor.cn.UI.webpage;

import android.support.v4.app.Fragment;

/**
 * fragment生命周期回调
 */
public interface FragmentListener {
    /**
     * attach回调
     */
    void onFragmentAttached(Fragment fragment);

    /**
     * detach回调
     */
    void onFragmentDetached(Fragment fragment);
}
