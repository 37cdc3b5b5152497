/*
 * A plain ViewFlipper that offers the code and XML constructors so layouts can inflate it by this
 * name.
 */
package com.obdalor.cn.UI.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/** The home screen's flipper of status cards. */
public class CustomViewFlipper extends ViewFlipper {
    public CustomViewFlipper(Context context) {
        super(context);
    }

    public CustomViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
