/*
 * Builds and shows a dialog with a title, an optional message, up to two buttons and an optional
 * four-column grid of items. Builder collects the settings into a Params object. create() passes
 * Params to the constructor and applies the cancel, dismiss and key settings at once. The
 * view-related fields are applied only in onCreate, after the layout is inflated. All button
 * clicks go through one shared listener, which calls the matching listener stored in Params.
 */
package com.obdalor.cn.UI.Shared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialog extends Dialog {

    private LinearLayout layout;
    private Button positiveButton;
    private Button negativeButton;
    private TextView titleView;
    private TextView messageView;
    private RecyclerView gridView;
    private View divider;

    /**
     * Holds every Builder setting; onCreate and the shared click listener read from it.
     */
    private Params params;
    protected CustomDialog(Params params) {
        super(params.context, 2131821075);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492941);
        // initialize views
        titleView = (TextView) findViewById(2131297153);
        messageView = (TextView) findViewById(2131297121);
        layout = (LinearLayout) findViewById(2131296735);
        positiveButton = (Button) findViewById(2131296371);
        negativeButton = (Button) findViewById(2131296368);
        gridView = (RecyclerView) findViewById(2131296903);
        divider = findViewById(2131296396);
        // The positive button must be set before the negative one so the divider comes out right:
        // with both texts non-empty the divider ends visible, and with either text empty it ends
        // gone.
        setTitle(params.title);
        setMessage(params.message);
        setTitleHighlighted(params.titleHighlighted);
        setPositiveButton(params.positiveText, params.positiveListener);
        setNegativeButton(params.negativeText, params.negativeListener);
        setItems(params.adapter);
    }

    /**
     * A null title keeps the layout's text. Calls made before onCreate do nothing, because
     * titleView is still null.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (title != null && titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A null or empty message hides the view so it takes no space.
     */
    public void setMessage(CharSequence message) {
        if (messageView != null) {
            if (TextUtils.isEmpty(message)) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks one of two color resources for the title text.
     */
    public void setTitleHighlighted(boolean highlighted) {
        if (highlighted) {
            if (titleView != null) {
                titleView.setTextColor(params.context.getResources().getColor(2131099856));
            }
        } else {
            if (titleView != null) {
                titleView.setTextColor(params.context.getResources().getColor(2131099853));
            }
        }
    }

    /**
     * Routes the click by view identity and passes the dialog as the DialogInterface, along with
     * the standard button constant. The listener comes from params, so every button that is shown
     * needs a non-null listener there.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == positiveButton) {
                params.positiveListener.onClick(CustomDialog.this, DialogInterface.BUTTON_POSITIVE);
            } else if (v == negativeButton) {
                params.negativeListener.onClick(CustomDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }

        }
    };

    /**
     * Needs onCreate to have run, because the buttons and the divider are found there. Hiding
     * either button hides the divider; showing one button shows the divider only if the other
     * button is already visible.
     */
    public void setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        positiveButton.setOnClickListener(buttonClickListener);
        if (TextUtils.isEmpty(text)) {
            positiveButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            positiveButton.setText(text);
            positiveButton.setVisibility(View.VISIBLE);
            if (negativeButton.getVisibility() == View.VISIBLE) {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        negativeButton.setOnClickListener(buttonClickListener);
        if (TextUtils.isEmpty(text)) {
            negativeButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            negativeButton.setText(text);
            negativeButton.setVisibility(View.VISIBLE);
            if (positiveButton.getVisibility() == View.VISIBLE) {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setItems(RecyclerView.Adapter adapter) {
        if (gridView != null) {
            // Items are laid out in four columns, and a null adapter hides the grid.
            gridView.setLayoutManager(new GridLayoutManager(params.context, 4));
            if (adapter != null) {
                gridView.setAdapter(adapter);
                gridView.setVisibility(View.VISIBLE);
            } else {
                gridView.setVisibility(View.GONE);
            }
        }
    }

    //-------------------------------------------------------------------
    // Builder
    //-------------------------------------------------------------------

    public static class Params {
        /**
         * These private fields are still read directly by CustomDialog and written by Builder,
         * because all three classes are nested in the same top-level class.
         */
        private Context context = null;
        private CharSequence title = null;
        private CharSequence message = null;
        private boolean titleHighlighted = false;
        public CharSequence positiveText = null;
        public OnClickListener positiveListener = null;
        public CharSequence negativeText = null;
        public OnClickListener negativeListener = null;
        public boolean cancelable = false;
        public boolean canceledOnTouchOutside = false;
        public RecyclerView.Adapter adapter = null;

        public DialogInterface.OnClickListener neutralListener = null;

        public DialogInterface.OnCancelListener cancelListener = null;
        public DialogInterface.OnDismissListener dismissListener = null;
        public DialogInterface.OnKeyListener keyListener = null;
    }

    public static class Builder {
        private Params params;
        /**
         * Every setter that resolves a resource id depends on this context, so it is stored in
         * Params first.
         */
        public Builder(Context context) {
            params = new Params();
            params.context = context;
        }

        public Builder setTitle(int resId) {
            // Resolves the string resource at once through the context and keeps the result as a
            // CharSequence, so any styling survives.
            params.title = params.context.getText(resId);
            return this;
        }

        public Builder setMessage(String message) {
            params.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            params.message = params.context.getText(message);
            return this;
        }

        /**
         * Stores both the text and the listener that the shared click handler will call.
         */
        public Builder setPositiveButton(int textId, final OnClickListener listener) {
            params.positiveText = params.context.getText(textId);
            params.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, final OnClickListener listener) {
            params.negativeText = params.context.getText(textId);
            params.negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        /**
         * Window-level settings are applied here, before the views exist. The cancel and dismiss
         * listeners are set even when they are null, but the key listener is set only when one is
         * present.
         */
        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(params);
            dialog.setCancelable(params.cancelable);
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
            dialog.setOnCancelListener(params.cancelListener);
            dialog.setOnDismissListener(params.dismissListener);
            if (params.keyListener != null) {
                dialog.setOnKeyListener(params.keyListener);
            }
            return dialog;
        }

        /**
         * Creates and shows the dialog in one step; onCreate runs during show, and that is when
         * the Params values reach the views.
         */
        public CustomDialog show() {
            CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
