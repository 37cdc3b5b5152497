/*
 * Hosts one of two child pages in R.id.container: a native HomeFragment2 or a WebFragment, chosen
 * by whether the current product model reports isTuringH5. onCreateView inflates the layout, picks
 * a child once, then subscribes to the current-watch subject so every watch change runs
 * refreshContent again. The subscription is stored with SubscriptionManager under this instance's
 * toString() key. refreshContent first adopts children the child FragmentManager restored after
 * recreation, then reuses or creates the needed page and passes it to showChildFragment, which
 * hides the previous child, adds or shows the new one, and records it in currentChild.
 */
package com.obdalor.cn.UI.Home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.webpage.WebFragment;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class HomeFragment4 extends BaseFragment {
    /**
     * Cached child pages, reused across refreshes; they are created lazily in refreshContent or
     * taken from restored children.
     */
    private HomeFragment2 nativePage;
    private WebFragment turingH5Page;
    /**
     * Child currently visible in the container; null until the first showChildFragment call or
     * until a restored visible child is found.
     */
    private Fragment currentChild;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_home4, container, false);
        refreshContent();
        // Each emission re-reads the product model, so switching watches can swap the native page
        // for the web page or back.
        Subscription s = AppManager.getInstance().getWatchManagerModel().getCurrentWatchSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer param) {
                Log.d("BaseFragment", "call: onCreateView");
                refreshContent();
            }
        });
        SubscriptionManager.addSubscription(this.toString(), s);
        return v;
    }

    private void refreshContent() {
        // The subscription can fire after the host activity is gone, when there is no container to
        // show a child in.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // After recreation the fields are null while the child FragmentManager already holds the
        // old pages; adopting them prevents adding a second copy on top of a restored one.
        if (currentChild == null) {
            findRestoredChildren();
        }
        ProductModel productModel = ProductUtils.getCurrentProductModel();
        // A missing product model falls back to the native page.
        if (productModel==null||!productModel.isTuringH5()){
            if (nativePage == null){
                nativePage = new HomeFragment2();
            }
            showChildFragment(nativePage);
        }else {
            if (turingH5Page == null){
                turingH5Page = new WebFragment();
            }
            showChildFragment(turingH5Page);
        }
    }

    /**
     * Scans restored children: the first HomeFragment2 and the first WebFragment fill the empty
     * fields, other types are skipped, and the first adopted child that is not hidden becomes
     * currentChild; a null list changes nothing.
     */
    private void findRestoredChildren() {
        List<Fragment> children = getChildFragmentManager().getFragments();
        if (children == null) {
            return;
        }
        for (Fragment f : children) {
            if (f instanceof HomeFragment2 && nativePage == null) {
                nativePage = (HomeFragment2) f;
            } else if (f instanceof WebFragment && turingH5Page == null) {
                turingH5Page = (WebFragment) f;
            } else {
                continue;
            }
            if (currentChild == null && !f.isHidden()) {
                currentChild = f;
            }
        }
    }

    /**
     * Three cases: with nothing shown it adds the fragment; with a different fragment shown it
     * hides the current one, then adds the new one or shows it if already added; with the same
     * fragment it does nothing. Any exception is logged and leaves currentChild unchanged.
     */
    public void showChildFragment(Fragment fragment) {
        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (this.currentChild == null) {
                ft.add(R.id.container, fragment).commitAllowingStateLoss();
                this.currentChild = fragment;
                return;
            }
            if (this.currentChild != fragment) {
                if (!fragment.isAdded()) {
                    ft.hide(this.currentChild).add(R.id.container, fragment).commitAllowingStateLoss();
                } else {
                    ft.hide(this.currentChild).show(fragment).commitAllowingStateLoss();
                }
                this.currentChild = fragment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
