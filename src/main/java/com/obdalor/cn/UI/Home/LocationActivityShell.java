/*
 * Hosts a HomeFragment2 in the container of a bare shell layout under the location title, adding
 * the fragment only once.
 */
package com.obdalor.cn.UI.Home;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;

public class LocationActivityShell extends BaseActivity
{
    HomeFragment2 fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shell);
        setTitleResId(R.string.title_location);

        syncUserInfo();
    }

    private void syncUserInfo()
    {
        FragmentManager fm = getSupportFragmentManager();
        // After recreation, the fragment manager may already hold the fragment in the container,
        // so it is looked up before a new one is made.
        if (fragment == null)
            fragment = (HomeFragment2) fm.findFragmentById(R.id.container);
        // Returning here avoids adding the same fragment a second time.
        if (fragment != null && fragment.isAdded())
            return;
        if (fragment == null)
            fragment = new HomeFragment2();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adds the fragment unless one was restored. commitAllowingStateLoss lets the commit go through
        // even after state has been saved.
        transaction.add(R.id.container, fragment).commitAllowingStateLoss();
    }
}
