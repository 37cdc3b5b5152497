/*
 * Hosts a LocationFragment in location_container. It reuses one the fragment manager already
 * holds, such as after recreation, and adds a new one otherwise.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.os.Bundle;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class LocationActivityShell extends BaseActivity {
    LocationFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_activity_shell);
        setToolbarTitle(R.string.home_location_title);
        refreshUserInfo();
    }

    private void refreshUserInfo() {
        if (fragment == null) {
            fragment = (LocationFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.location_container);
        }
        // An instance already added returns early, so the container never gets a second copy.
        if (fragment == null) {
            fragment = new LocationFragment();
        } else if (fragment.isAdded()) {
            return;
        }

        // Commits even after state has been saved, accepting that the transaction may be lost on
        // restore.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.location_container, fragment).commitAllowingStateLoss();
    }
}
