/*
 * Gives every app fragment a back hook. The default returns false, meaning the press was not
 * handled.
 */
package com.obdalor.cn.UI.Base;

import android.support.v4.app.Fragment;

/** The base of the app's fragments (support-library fragments). */
public class BaseFragment extends Fragment {
    /** Back was pressed while this fragment is shown; true when the fragment handled it. */
    public boolean onBackPressed() {
        return false;
    }
}
