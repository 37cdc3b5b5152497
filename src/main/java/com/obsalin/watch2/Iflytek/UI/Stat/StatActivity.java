/*
 * Hosts the usage-stat pages in a CustomViewPager with tabs. A device-chat page is always present,
 * and a sport-stat page is added only when there is no product model or the model reports
 * tracking. All pages are kept alive, and pager scrolling is turned off. The toolbar delete icon
 * has no action of its own: a tap is forwarded to whichever OnDeleteListener registered last, and
 * pages can show or hide that icon through setDeleteButtonVisible.
 */
package com.obsalin.watch2.Iflytek.UI.Stat;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.CustomViewPager;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

import java.util.ArrayList;
import java.util.List;

public class StatActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Last value handed to the sport-stat page by setTranslucentStatusBar.
     */
    private boolean         chatEnabled = false;
    private StatPagerAdapter  pagerAdapter;
    private CustomViewPager   viewPager;
    private TabLayout         tabLayout;
    private ImageView         deleteButton;
    private OnDeleteListener  deleteListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_activity);
        this.setToolbarTitle(R.string.usage_stat);
        viewPager = findViewById(R.id.vp_stat);
        tabLayout = findViewById(R.id.tabs);
        deleteButton = findViewById(R.id.iv_delete_device_chat_msg);
        deleteButton.setOnClickListener(this);

        // Only the tab strip is hidden; the pager and its pages are still built below.
        if (!AppManager.getInstance().getFunctionModel().isStatTabEnabled(this)) {
            tabLayout.setVisibility(View.GONE);
        }

        pagerAdapter = new StatPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count so every fragment stays created, e.g. 2 pages give a
        // limit of 2.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setScrollEnabled(false);
        Log.d("test", "statActivity oncreate");
        // Called after the adapter is set, so the tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    protected void setTranslucentStatusBar(boolean t) {
        chatEnabled = t;
        // Requires two pages: position 1 exists only when the sport-stat page was added, and the
        // cast expects that page. getItem hands back the stored instance, not a new fragment.
        Fragment fragment = pagerAdapter.getItem(1);
        ((SportStatFragment)fragment).setChatEnabled(chatEnabled);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Serves a fixed list of fragments and a title list built in the same order, so index n of
     * each belongs to the same page.
     */
    private class StatPagerAdapter extends FragmentPagerAdapter {

        List<Fragment>  fragments;
        private final List<String>        titles = new ArrayList<String>();

        public StatPagerAdapter(FragmentManager fm) {
            super(fm);

            final ProductModel productModel = ProductManager.getProductModel();
            // 填充修改fragments数据
            List<Fragment> mFragments = new ArrayList<Fragment>();
            mFragments.add(new DeviceChatFragment());
            if (productModel == null || productModel.isTrack()) {
                mFragments.add(new SportStatFragment());
            }
            fragments = mFragments;

            // 填充修改titles数据
            titles.add(getString(R.string.title_device_chat));
            // Uses the same condition as the fragment list, so titles and fragments keep equal
            // length.
            if (productModel == null || productModel.isTrack()) {
                titles.add(getString(R.string.sport_stat));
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
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_delete_device_chat_msg : {
                if (deleteListener != null) {
                    deleteListener.onDelete();
                }
                break;
            }
            default:
                break;
        }
    }

    public interface OnDeleteListener {
        void onDelete();
    }

    /**
     * Holds a single listener: a new call replaces the previous one, and null makes delete taps do
     * nothing.
     */
    public void setDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden icon takes no toolbar space.
     */
    public void setDeleteButtonVisible(boolean visible) {
        if (visible) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        else {
            deleteButton.setVisibility(View.GONE);
        }
    }
}
