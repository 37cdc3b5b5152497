/*
 * Shows a map and a form for creating or editing one electronic fence: its centre, radius, name
 * and reminder settings. onCreate reads the fence id from saved state or the launching Intent,
 * loads the ElectronicFenceInfo from the map model, creates the MapController and then runs
 * syncUserInfo and initViews. initViews adds the circle and marker overlays that map taps and the
 * seek bar later move or resize. All edits go into the one fenceInfo object, and the reminder
 * fields are edited in ElectronicFenceSetRemindWayActivity and copied back in onActivityResult.
 * The title-bar button validates the fence and sends it to the model through saveFence, the delete
 * button removes it through deleteFence, and either one closes the screen on success.
 */
package com.obdalor.cn.UI.Map;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.Model.Map.MapController;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.CoordinateConverter2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ElectronicFenceSetActivity extends BaseActivity {
    /**
     * Id of the fence being edited; the value "-1" puts initViews into create mode. It is kept
     * across recreation through onSaveInstanceState.
     */
    private String fenceId;
    private ElectronicFenceInfo fenceInfo;
    /**
     * Handles returned by mapView.addCircle and addBitmapMarker. They are handed back to the map
     * controller whenever the circle or marker must move or resize.
     */
    private Object circleOverlay;
    private Object markerOverlay;
    /**
     * Shared by both request callbacks, so the dialog shown while a request is in the Getting
     * state is the one dismissed when it finishes.
     */
    private LoadingDialog loadingDialog;
    private SeekBar rangeSeekBar;
    private TextView rangeValueText;
    private RelativeLayout rangeThumbLayout;
    private EditText nameEdit;
    private TextView remindWayText;
    private ImageView deleteButton;
    private MapController mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electronic_fence_set);
        // Saved state is read before the Intent, so a recreated activity reopens the same fence,
        // including the "-1" create mode.
        if (savedInstanceState != null) {
            fenceId = savedInstanceState.getString("INTENT_KEY_ELECTRONICFENCE_ID");
        } else {
            fenceId = getIntent().getStringExtra("INTENT_KEY_ELECTRONICFENCE_ID");
        }

        fenceInfo = AppManager.getInstance().getMapModel().getFence(fenceId);
        final FrameLayout mapLayout = (FrameLayout) findViewById(R.id.mapLayout);
        mapView = new MapController();
        // The controller receives savedInstanceState and is then driven by onResume, onPause and
        // onDestroy. It must exist before syncUserInfo and initViews, which both call into it.
        mapView.init(this, savedInstanceState, mapLayout);

        syncUserInfo();

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity lifecycle to the map view, together with pause and destroy below.
        mapView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.destroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INTENT_KEY_ELECTRONICFENCE_ID", fenceId);
    }

    private void syncUserInfo() {
        mapView.setMapType(AppManager.getInstance().getMapModel().getMapType());
        // The map starts four zoom levels below its maximum.
        mapView.setZoom(mapView.getMaxZoom() - 4.0F);
        mapView.setMapClickListener(new MapController.PointCallback() {
            @Override
            public void onPointSelected(double latPoint, double lngPoint) {
                // A tap moves the fence centre. The coordinates are written into fenceInfo so
                // saveFence sends them, then the existing circle and marker are moved and the
                // camera animates there over 1000 ms.
                fenceInfo.setLat(String.valueOf(latPoint));
                fenceInfo.setLon(String.valueOf(lngPoint));

                mapView.setCircleCenter(latPoint, lngPoint, 11, circleOverlay);
                mapView.animateCamera(latPoint, lngPoint, 11, 1000L);
                mapView.setMarkerPosition(latPoint, lngPoint, 11, markerOverlay);
            }
        });
    }

    private void initViews() {
        rangeSeekBar = (SeekBar) findViewById(R.id.rangeSeekBar);
        rangeValueText = (TextView) findViewById(R.id.tvRangeSetTips);
        rangeThumbLayout = (RelativeLayout) findViewById(R.id.rl_thumb_layout);
        nameEdit = (EditText) findViewById(R.id.et_name);
        remindWayText = (TextView) findViewById(R.id.tvRemindWay);
        deleteButton = (ImageView) findViewById(R.id.ivDeleteFence);

        // "-1" marks a fence that is being newly created
        if (fenceId.equals("-1")) {
            setTitleResId(R.string.add_fence);
            deleteButton.setVisibility(View.GONE);
            // A new fence starts at the model's current position. When coordSystem is 10, that
            // position is converted from GCJ-02 to WGS-84 before it is stored.
            double lat = AppManager.getInstance().getMapModel().latitude;
            double lng = AppManager.getInstance().getMapModel().longitude;
            if (AppManager.getInstance().getMapModel().coordSystem == 10) {
                Map<String, Double> ret = CoordinateConverter2.gcj02ToWgs84(lat, lng);
                lat = ret.get("lat");
                lng = ret.get("lon");
            }
            fenceInfo.setLat(String.valueOf(lat));
            fenceInfo.setLon(String.valueOf(lng));
        } else {
            setTitleResId(R.string.fence_detail);
            deleteButton.setVisibility(View.VISIBLE);
        }

        // Both branches meet here, so the camera, circle and marker are placed from fenceInfo's
        // stored coordinates, whether they came from the model position above or from the saved
        // fence.
        double lat = fenceInfo.getFormatLat();
        double lng = fenceInfo.getFormatLng();
        mapView.moveTo(lat, lng, 11);
        mapView.applyZoom();

        // The circle starts with the fence's current range. updateRange later resizes this same
        // overlay instead of adding another.
        circleOverlay = mapView.addCircle(lat, lng, 11, fenceInfo.getRange(), getResources().getColor(R.color.fence_circle));
        markerOverlay = mapView.addBitmapMarker(lat, lng, 11, BitmapFactory.decodeResource(getResources(), R.drawable.location_point), 0.5f, 0.9f, false, 0);

        ImageView menuText = (ImageView) findViewById(R.id.imgTitleRightOperate);
        menuText.setVisibility(View.VISIBLE);
        menuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fenceName = nameEdit.getText().toString();
                // An empty name is rejected with a notice before anything is stored in fenceInfo.
                if (TextUtils.isEmpty(fenceName)) {
                    ErrorDialogs.showErrorRes(ElectronicFenceSetActivity.this, R.string.lack_name);
                } else if (fenceName.length() > 20) {
                    ErrorDialogs.showErrorRes(ElectronicFenceSetActivity.this, R.string.range_name);
                } else {
                    fenceInfo.setName(fenceName);
                    // Ranges of 300 m or less ask for confirmation first, and cancelling leaves
                    // the screen open with the edits kept. For example, seek bar progress 200
                    // gives a range of 300 and triggers the prompt.
                    if (fenceInfo.getRange() <= 300) {
                        new CustomDialog.Builder(ElectronicFenceSetActivity.this).setTitle(R.string.notice).setMessage(getString(R.string.small_fence_range)).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                saveFence();
                            }
                        }).show();
                    } else {
                        saveFence();
                    }
                }
            }
        });

        rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is an offset from a 100 m minimum, so progress 0 shows 100 and progress
                // 250 shows 350, each followed by the unit string.
                rangeValueText.setText(String.valueOf((progress + 100) + getString(R.string.unit_m)));
                // The label follows the thumb in steps of (bar width minus label width) / 400
                // pixels. With a 900 px bar and a 100 px label each step is 2 px, so progress 150
                // gives a 300 px left margin.
                double itemLen = (rangeSeekBar.getWidth() - getResources().getDimensionPixelSize(R.dimen.seekbar_thumb_layout_w)) / 400.0;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rangeThumbLayout.getLayoutParams();
                params.setMargins((int) (itemLen * progress), 0, 0, 0);
                rangeThumbLayout.setLayoutParams(params);
                // The range is stored and the map circle resized on every change, including the
                // programmatic setProgress from the layout listener below.
                fenceInfo.setRange(progress + 100);
                updateRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        nameEdit.setText(fenceInfo.getName());
        // Places the cursor after the loaded name.
        nameEdit.setSelection(nameEdit.length());
        remindWayText.setText(buildRemindText(fenceInfo));

        // setProgress waits until the seek bar has been laid out, because onProgressChanged uses
        // getWidth, which is zero before layout, to place the label. The listener removes itself
        // so later layouts do not reset the user's value.
        rangeSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rangeSeekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Inverse of the progress + 100 mapping; a stored 500 m range becomes progress
                // 400.
                rangeSeekBar.setProgress(fenceInfo.getRange() - 100);
            }
        });
    }

    /**
     * Rewrites the name field and the reminder summary from fenceInfo after the reminder screen
     * returns.
     */
    private void refreshFenceInfo() {
        nameEdit.setText(fenceInfo.getName());
        remindWayText.setText(buildRemindText(fenceInfo));
    }

    private void updateRange() {
        mapView.setCircleRadius(fenceInfo.getRange(), circleOverlay);
    }

    public void onClickLlRemindWay(View view) {
        // The typed name is copied into fenceInfo first because onActivityResult ends with
        // refreshFenceInfo, which resets the EditText from fenceInfo. Without this copy the typed
        // name would be lost.
        fenceInfo.setName(nameEdit.getText().toString());

        Intent intent = new Intent(this, ElectronicFenceSetRemindWayActivity.class);
        intent.putExtra("INTENT_KEY_ELECTRONICFENCE_INFO", fenceInfo);
        // Request code 12 is what onActivityResult matches to copy the reminder fields back.
        startActivityForResult(intent, 12);
    }

    public void onClickIvDeleteFence(View view) {
        // Only the OK button of this confirmation calls deleteFence; cancel just closes the
        // dialog.
        new CustomDialog.Builder(this).setTitle(R.string.notice).setMessage(getString(R.string.delete) + getString(R.string.category_tab_one) + "?").setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteFence();
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child that finishes without a result Intent changes nothing, not even the name field.
        if (data == null) {
            return;
        }

        if (requestCode == 12) {
            // Only trigger time, type and week are taken from the returned copy. The centre, range
            // and name held here are kept.
            ElectronicFenceInfo newInfo = (ElectronicFenceInfo) data.getSerializableExtra("INTENT_KEY_ELECTRONICFENCE_INFO");
            fenceInfo.setTriggerTime(newInfo.getTriggerTime());
            fenceInfo.setType(newInfo.getType());
            fenceInfo.setWeek(newInfo.getWeek());
        }

        refreshFenceInfo();
    }

    private void deleteFence() {
        // The listener is called as the request changes state. In the Getting state it shows the
        // loading dialog; once finished it dismisses it and then either closes the screen when
        // statusCode is 10000 or shows an error dialog with the code.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ElectronicFenceSetActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(ElectronicFenceSetActivity.this, R.string.notice, request.statusCode);
                    }
                }
            }
        });
        // The model performs the delete by fenceId, and the outcome arrives only through the
        // listener above.
        AppManager.getInstance().getMapModel().deleteFence(request, fenceId);
    }

    private void saveFence() {
        // Same progress handling as deleteFence. On failure the screen stays open with all edits
        // still in fenceInfo.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ElectronicFenceSetActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(ElectronicFenceSetActivity.this, R.string.notice, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().saveFence(request, fenceInfo);
    }

    /**
     * Builds the reminder summary for the remind-way row. Types 0 and 1 start with the trigger
     * time, types 2 and 3 use fixed strings, and any other type yields an empty text.
     */
    private String buildRemindText(ElectronicFenceInfo info) {
        String ret = "";
        List<String> weekStrings = new ArrayList<>();
        // Index 0 is Sunday, so a stored weekday value of 1 means Sunday and 7 means Saturday.
        weekStrings.add(getString(R.string.sunday));
        weekStrings.add(getString(R.string.monday));
        weekStrings.add(getString(R.string.tuesday));
        weekStrings.add(getString(R.string.wednesday));
        weekStrings.add(getString(R.string.thursday));
        weekStrings.add(getString(R.string.friday));
        weekStrings.add(getString(R.string.saturday));
        if (info.getType() == 0) {
            ret += info.getTriggerTime() + getString(R.string.once_a_day);
        } else if (info.getType() == 1) {
            ret += info.getTriggerTime() + getString(R.string.once_two_days);
        } else if (info.getType() == 2) {
            ret += getString(R.string.get_born_countinuous);
        } else if (info.getType() == 3) {
            ret += getString(R.string.get_born_once);
        }
        // Only the weekly type 0 appends repeat days. For trigger time 08:30 and weeks [2, 4], the
        // result is 08:30 plus the once-a-day text, a space, the repeat text, Monday, the
        // separator and Wednesday.
        if (info.getType() == 0) {
            String repeat = getString(R.string.repeat);
            String week = "";
            List<Integer> weekList = info.getWeekIntList();
            if (weekList != null && !weekList.isEmpty()) {
                week = repeat;
                for (Integer tempWeek : weekList) {
                    // Values outside 1..7 are skipped, and the separator is added only after a day
                    // has followed the repeat prefix. With no days selected, only a trailing space
                    // is appended.
                    if (tempWeek > 0 && tempWeek <= 7) {
                        if (!week.equals(repeat)) {
                            week += getString(R.string.week_separator);
                        }
                        week += weekStrings.get(tempWeek - 1);
                    }
                }
            }
            ret += (" " + week);
        }

        return ret;
    }
}
