/*
 * Dialog fragment shown as a drop-down menu under an anchor view: it lists watches through
 * TitleAdapter and places its window at the top of the screen, just below the anchor's bottom
 * edge. Choosing a watch makes it current; rows without a WatchInfo at positions 0 and 1 open
 * CaptureActivity, after a camera permission check, or RNPageActivity. showAt sets the anchor,
 * width mode and close-button flag right after super.show; the view is built when the committed
 * transaction runs, so onCreateView sees them. The computed vertical offset is kept in instance
 * state so a recreated menu without an anchor reappears at the same height.
 */
package com.obdalor.cn.UI.Home;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.WatchManager.CaptureActivity;
import com.obdalor.cn.UI.voice.RNPageActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

public class TitlePopMenu extends DialogFragment {

    /**
     * Not saved in instance state, so it is null after recreation and the restored topOffset is
     * used instead.
     */
    private View anchorView;
    /**
     * 10000 sizes the window to the measured content width, 10001 to the anchor width, and any
     * other value keeps the style's width.
     */
    private int widthMode;
    private boolean showClose = true;
    /**
     * Screen y of the window's top edge; computed from the anchor, or restored from saved state.
     */
    private int topOffset;

    public static TitlePopMenu newInstance() {
        return new TitlePopMenu();
    }

    public TitlePopMenu() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_Translucent);
        Log.d("TitlePopMenu", "onCreate");
        // Restores the offset written in onSaveInstanceState for a menu recreated without an
        // anchor.
        if (savedInstanceState != null){
            topOffset = savedInstanceState.getInt(SAVED_KEY_TOP);
            Log.d("TitlePopMenu", "onCreate " + topOffset);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_title_pop_menu, container, false);
        LinearLayout layout = rootView.findViewById(R.id.contentPanel);
        ImageView close = rootView.findViewById(R.id.closeBtn);
        RecyclerView recyclerView = rootView.findViewById(R.id.listView);

        if (!showClose) {
            close.setVisibility(View.GONE);
        }

        // Dismisses first in every case, then acts on the choice.
        TitleAdapter.WatchClickListener listener = new TitleAdapter.WatchClickListener() {
            @Override
            public void onWatchSelected(@Nullable WatchInfo watchInfo, int position) {
                dismiss();
                if (watchInfo != null) {
                    try {
                        // Failures are only logged; the menu is already dismissed.
                        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(watchInfo.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Rows without a watch are told apart by position: 0 opens the capture screen,
                    // 1 opens RNPageActivity, and any other position only dismisses.
                    if (position == 0) {
                        openScanner();
                    } else if (position == 1) {
                        Intent i = new Intent(getActivity(), RNPageActivity.class);
                        getActivity().startActivity(i);
                    }
                }
            }
        };
        TitleAdapter adapter = new TitleAdapter(getActivity(), listener);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), 1);
        decoration.setOffset(recyclerView, getResources().getDimensionPixelOffset(R.dimen.margin_offset_12));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);

        // Measures the panel before layout so the window can be sized to its content.
        layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int measuredHeight = layout.getMeasuredHeight();
        int measuredWidth = layout.getMeasuredWidth();

        Dialog dialog = getDialog();
        Window win = dialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();

        // Height is capped, e.g. content measuring 900 px against a 600 px maximum gives a 600 px
        // window, while 400 px of content keeps 400.
        int maxHeight = getDimen(R.dimen.pop_menu_max_height);
        if (measuredHeight > maxHeight) {
            params.height = maxHeight;
        } else {
            params.height = measuredHeight;
        }

        if (widthMode == 10000) {
            params.width = measuredWidth;
        }
        Log.d("TitlePopMenu", "onCreateView");
        if (anchorView != null) {
            Log.d("TitlePopMenu", "anchor != null");
            int[] anchorXY = new int[2];
            anchorView.getLocationOnScreen(anchorXY);
            // Bottom edge of the anchor on screen, e.g. an anchor at y 120 with height 48 puts the
            // window at y 168; TOP gravity makes params.y count from the screen top.
            topOffset = anchorXY[1] + anchorView.getHeight();
            params.y = topOffset;
            if (widthMode == 10001) {
                params.width = anchorView.getWidth();
            }
        } else {
            // Without an anchor the restored offset is used, or 0 when nothing was saved.
            params.y = topOffset;
            Log.d("TitlePopMenu", "anchor == null " + topOffset);
        }
        win.setAttributes(params);
        win.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        getDialog().setCanceledOnTouchOutside(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TitlePopMenu", "onResume");
    }
    private static final String SAVED_KEY_TOP = "SAVED_KEY_TOP";
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before calling super so the offset is part of the saved bundle.
        outState.putInt(SAVED_KEY_TOP,topOffset);
        super.onSaveInstanceState(outState);
        Log.d("TitlePopMenu", "onSaveInstanceState " + topOffset);

    }

    /**
     * Default form: width follows the content and the close button is shown.
     */
    public void show(FragmentManager manager, String tag, View anchorView) {
        showAt(manager, tag, anchorView, 10000, true);
    }

    /**
     * Exceptions from super.show are logged and the fields are still assigned.
     */
    public void showAt(FragmentManager manager, String tag, View anchorView, int width, boolean showClose) {
        try {
            super.show(manager,tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.anchorView = anchorView;
        this.widthMode = width;
        this.showClose = showClose;
    }

    /**
     * getDimension returns pixels as a float; the cast truncates the fraction.
     */
    private int getDimen(@DimenRes int id) {
        return (int) getActivity().getResources().getDimension(id);
    }

    /**
     * Casts the host to MainActivity, so the menu must be hosted by MainActivity or this throws
     * ClassCastException. Before Android M the camera permission is granted at install time, so
     * the scanner opens directly. From M on it opens when the permission is held; otherwise it
     * shows an explanation dialog when the system asks for a rationale, or requests the permission
     * through the activity straight away.
     */
    private void openScanner() {
        final MainActivity activity = (MainActivity) getActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(getActivity(), CaptureActivity.class));
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA)) {
                    new CustomDialog.Builder(getActivity())
                            .setTitle(R.string.tips)
                            .setMessage(R.string.permission_detail_explain_camera)
                            .setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.requestCameraPermission();
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    activity.requestCameraPermission();
                }
            }
        } else {
            startActivity(new Intent(getActivity(), CaptureActivity.class));
        }
    }
}
