/*
 * Hosts a statistics screen with tabs over a pager that cannot be swiped. The pager holds a chat
 * history page and, when the current product model supports tracks or no model is known, a sport
 * page as well. The activity owns the delete button in its layout but contains no delete logic. A
 * page registers itself through setDeleteListener and turns the button on or off with
 * setDeleteVisible, and each click goes to the listener that was registered last. The tab strip is
 * hidden when the extra model reports that tracks are not shown.
 */
package com.obdalor.cn.UI.Stat;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.CustomViewPager;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.util.ArrayList;
import java.util.List;

public class StatActivity extends BaseActivity implements View.OnClickListener {
    private CustomViewPager viewPager;
    private StatPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ImageView deleteButton;
    private DeleteListener deleteListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat);
        setTitleResId(R.string.title_menu_stat);

        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        deleteButton = (ImageView) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);

        // Only the tab strip is hidden; the pages stay in the pager.
        if (!AppManager.getInstance().getExtraModel().isTrackShown(this)) {
            tabLayout.setVisibility(View.GONE);
        }

        pagerAdapter = new StatPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, one or two, so every page stays alive and is
        // not rebuilt when the tab changes.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setScrollEnabled(false);
        Log.d("test","statActivity oncreate");

         // Creates one tab per page, labelled by getPageTitle, and links tab selection to the
         // pager. The adapter therefore has to be set before this call.
         tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The delete button is the only view that uses this activity as its click listener. Clicks
        // do nothing until a page has registered.
        if (v.getId() == R.id.btn_delete) {
            if (deleteListener != null) {
                deleteListener.onDeleteClick();
            }
        }
    }

    /**
     * Implemented by a page that reacts to the shared delete button.
     */
    public interface DeleteListener {
        public void onDeleteClick();
    }

    /**
     * Replaces any earlier listener, so only one page at a time receives delete clicks.
     */
    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setDeleteVisible(boolean visible) {
        if (visible) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * The fragment list and the title list are built with the same track check, so index i in both
     * lists refers to the same page.
     */
    private class StatPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments;
        private final List<String> titles = new ArrayList<>();

        public StatPagerAdapter(FragmentManager fm) {
            super(fm);
            // The model can be null. Null is treated like a model that supports tracks, so the
            // sport page is added in that case too.
            ProductModel model = ProductUtils.getCurrentProductModel();
            List<Fragment> fragments = new ArrayList<>();
            fragments.add(new StatDeviceChatFragment());
            // 运动页只在支持轨迹的机型（或机型未知时）显示
            if (model == null || model.isTrack()) {
                fragments.add(new StatSportFragment());
            }
            this.fragments = fragments;
            titles.add(getString(R.string.my_schedule_title));
            if (model == null || model.isTrack()) {
                titles.add(getString(R.string.label_stat_sport));
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can hand back a fragment the FragmentManager restored instead
            // of the one getItem made. Storing that instance keeps the list pointing at the
            // fragment that is actually live.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The index matches the fragment list because both lists were filled in the same order
            // and under the same condition.
            return titles.get(position);
        }
    }
}
