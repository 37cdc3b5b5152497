/*
 * Edits or creates one electronic fence on a map. The fence id from the intent or saved state
 * selects a fence from the map model, a MapController shows its centre marker and range circle,
 * and on-screen controls edit its name, radius and reminder settings. A map tap moves the centre,
 * circle and marker, and the seek bar sets the range. Reminder type, time and weekdays come back
 * from ElectronicFenceSetRemindWayActivity through onActivityResult. The next-step button
 * validates the name and saves, the delete icon deletes, and both close the screen when the
 * request returns 10000.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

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
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.Model.Map.MapController;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.CoordinateUtil;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @desciption 电子围栏设置
 */
public class ElectronicFenceSetActivity extends BaseActivity {

    /**
     * Wraps the map view; this activity forwards its own onCreate, onResume, onPause and onDestroy
     * calls to it.
     */
    private MapController mapView;
    private SeekBar rangeSeekBar;
    private TextView rangeText;
    private TextView remindWayText;
    private RelativeLayout rangeIndicator;
    private LoadingDialog loadingDialog;

    /**
     * The fence being edited. Map taps, the seek bar, the name field and the remind screen all
     * write into it, and saveFence sends it whole.
     */
    private ElectronicFenceInfo fenceInfo;
    /**
     * Handles returned by addMarker and addCircle, held as Object and passed back to moveMarker,
     * moveCircle and setCircleRadius.
     */
    private Object locationMarker;
    private Object rangeCircle;
    /**
     * Fence id read from the intent or restored state; the value -1 selects add mode.
     */
    private String fenceId;
    private EditText nameEdit;
    private ImageView deleteButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.electronic_fence_set_activity);

        // On recreation the id comes from the bundle written in onSaveInstanceState instead of the
        // intent.
        if (null == savedInstanceState) {
            fenceId = getIntent().getStringExtra("INTENT_KEY_ELECTRONICFENCE_ID");
        } else {
            fenceId = savedInstanceState.getString("INTENT_KEY_ELECTRONICFENCE_ID");
        }
        // initViews writes into this object without a null check, so getFence must return an
        // object for the id -1 as well.
        fenceInfo = AppManager.getInstance().getMapModel().getFence(fenceId);

        FrameLayout flMapContainer = (FrameLayout) findViewById(R.id.fl_electronic_fence_map_container);
        mapView = new MapController();
        mapView.onCreate(ElectronicFenceSetActivity.this, savedInstanceState, flMapContainer);

        // Sets map type, zoom and the tap listener before initViews moves the camera and adds the
        // overlays.
        refreshUserInfo();

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INTENT_KEY_ELECTRONICFENCE_ID", fenceId);
    }

    private void refreshUserInfo() {
        mapView.setMapType(AppManager.getInstance().getMapModel().getMapType());
        // Zoom starts four levels below the map's maximum.
        mapView.setZoomLevel(mapView.getMaxZoomLevel() - 4.0F);
        mapView.setOnMapClickListener(new MapController.MapClickListener() {
            @Override
            public void onMapClick(double latitude, double longitude) {
                // A tap stores the new centre on the fence, then moves the circle, animates the
                // camera and moves the marker there. The handles used are the ones created in
                // initViews.
                fenceInfo.setLat(String.valueOf(latitude));
                fenceInfo.setLon(String.valueOf(longitude));
                mapView.moveCircle(latitude, longitude, 11, rangeCircle);
                mapView.animateTo(latitude, longitude, 11, 1000l);
                mapView.moveMarker(latitude, longitude, 11, locationMarker);
            }
        });
    }

    private void initViews() {
        rangeSeekBar = (SeekBar) findViewById(R.id.sb_fence_range);
        rangeText = (TextView) findViewById(R.id.tv_fence_range);
        rangeIndicator = (RelativeLayout) findViewById(R.id.rl_fence_range);
        nameEdit = (EditText) findViewById(R.id.et_fence_name);
        remindWayText = (TextView) findViewById(R.id.tv_fence_remind_way);
        deleteButton = (ImageView) findViewById(R.id.iv_delete_fence);
        // In add mode the delete button is hidden and the fence centre is taken from the map
        // model's stored latitude and longitude.
        if (fenceId.equals("-1")) {
            setToolbarTitle(R.string.add_electronic_fence);
            deleteButton.setVisibility(View.GONE);
            double latitude = AppManager.getInstance().getMapModel().latitude;
            double longitude = AppManager.getInstance().getMapModel().longitude;
            int coord_type = AppManager.getInstance().getMapModel().coordinateType;
            double log_lat[];
            // When coordinateType is 10, the point goes through CoordinateUtil.convert and the lat
            // and lon entries of its result are used; any other type is used as stored.
            if (coord_type == 10) {
                final Map<String, Double> result = CoordinateUtil.convert(latitude, longitude);
                log_lat = new double[2];
                log_lat[0] = result.get("lat");
                log_lat[1] = result.get("lon");
            } else {
                log_lat = new double[2];
                log_lat[0] = latitude;
                log_lat[1] = longitude;
            }
            // Edit mode skips this step and keeps the fence's own coordinates.
            fenceInfo.setLat(String.valueOf(log_lat[0]));
            fenceInfo.setLon(String.valueOf(log_lat[1]));
        } else {
            setToolbarTitle(R.string.edit_electronic_fence);
            deleteButton.setVisibility(View.VISIBLE);
        }
        double convert_latitude = fenceInfo.getFormatLat();
        double convert_longitude = fenceInfo.getFormatLng();

        mapView.moveTo(convert_latitude, convert_longitude, 11);
        // The map is cleared before this screen's circle and marker are added, so the stored
        // handles refer to fresh overlays.
        mapView.clear();
        rangeCircle = mapView.addCircle(convert_latitude, convert_longitude, 11,
                fenceInfo.getRange(), getResources().getColor(R.color.color_line_9));
        locationMarker = mapView.addMarker(convert_latitude, convert_longitude, 11, BitmapFactory.decodeResource(getResources(), R.drawable.location_marker),
                0.5f, 0.9f, false, 0L);

        final ImageView nextStepView = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        nextStepView.setVisibility(View.VISIBLE);
        nextStepView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name must be 1 to 20 characters long, and it is written to the fence only
                // when it passes both checks.
                final String name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.show(ElectronicFenceSetActivity.this, R.string.fence_name_cannot_be_empty);
                } else if (name.length() > 20) {
                    ToastUtils.show(ElectronicFenceSetActivity.this, R.string.fence_name_cannot_over_20);
                } else {
                    fenceInfo.setName(name);
                    // A range of 300 or less asks for confirmation before saving, and a larger
                    // range saves directly. For example, slider progress 200 gives range 300 and
                    // shows the dialog.
                    if (fenceInfo.getRange() <= 300) {
                        new CommonDialog.AlertDialogBuilder(ElectronicFenceSetActivity.this).setTitle(R.string.hint).setMessage(getString(R.string.electronic_fence_range_too_small))
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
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
                // The range is progress plus 100, so progress 0 means 100 and progress 150 means
                // 250. The label shows that number followed by the metre string.
                rangeText.setText(String.valueOf(progress + 100 + getString(R.string.metre)));
                // The indicator moves right by progress times one four-hundredth of the bar width
                // minus the size_20 inset. For example, a 420 px bar with a 20 px inset gives 1 px
                // per step and a 150 px margin at progress 150.
                int width = rangeSeekBar.getWidth() - getResources().getDimensionPixelSize(R.dimen.size_20);
                double itemWidth = width / 400.0;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rangeIndicator.getLayoutParams();
                lp.setMargins((int) (itemWidth * progress), 0, 0, 0);
                rangeIndicator.setLayoutParams(lp);
                // Runs on every change, including the setProgress call made after layout, so the
                // map circle always follows the slider.
                fenceInfo.setRange(progress + 100);
                updateRangeCircle();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        nameEdit.setText(fenceInfo.getName());
        nameEdit.setSelection(nameEdit.length());
        remindWayText.setText(buildRemindText(fenceInfo));
        // The first progress is applied only after layout, when the bar has a width for the margin
        // maths. The listener removes itself so this happens once.
        rangeSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rangeSeekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Subtracting 100 reverses the offset added in onProgressChanged; for example,
                // range 250 puts the slider at 150.
                rangeSeekBar.setProgress(fenceInfo.getRange() - 100);
            }
        });
    }

    private void refreshViews() {
        nameEdit.setText(fenceInfo.getName());
        remindWayText.setText(buildRemindText(fenceInfo));
    }

    private void updateRangeCircle() {
        mapView.setCircleRadius(fenceInfo.getRange(), rangeCircle);
    }

    public void onClickLlRemindWay(View view) {
        // refreshViews rewrites the name field from the fence after the remind screen returns, so
        // the typed name is copied in first to keep it.
        fenceInfo.setName(nameEdit.getText().toString());
        Intent intent = new Intent(this, ElectronicFenceSetRemindWayActivity.class);
        intent.putExtra("INTENT_KEY_ELECTRONICFENCE_INFO", fenceInfo);
        // Request code 12 is the case handled in onActivityResult.
        startActivityForResult(intent, 12);
    }

    public void onClickIvDeleteFence(View view) {
        new CommonDialog.AlertDialogBuilder(ElectronicFenceSetActivity.this).setTitle(R.string.hint)
                .setMessage(this.getString(R.string.confirm_delete) + getString(R.string.electronic_fence) + "?")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteFence();
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data leaves the fence unchanged. Only trigger time, type and week are
        // copied from the returned copy.
        if (data != null) {
            switch (requestCode) {
                case 12:
                    ElectronicFenceInfo fenceInfo_back = (ElectronicFenceInfo) data.getSerializableExtra("INTENT_KEY_ELECTRONICFENCE_INFO");
                    fenceInfo.setTriggerTime(fenceInfo_back.getTriggerTime());
                    fenceInfo.setType(fenceInfo_back.getType());
                    fenceInfo.setWeek(fenceInfo_back.getWeek());
                    break;
            }
            // Runs for any request code that comes back with data.
            refreshViews();
        }
    }

    /**
     * Deletes the fence by fenceId. Result 10000 closes the screen, while any other code shows an
     * error toast and keeps it open.
     */
    private void deleteFence() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ElectronicFenceSetActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.resultCode == 10000) {
                        finish();
                    } else {
                        ToastUtils.showError(ElectronicFenceSetActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().deleteFence(task, fenceId);
    }

    /**
     * Sends the whole fenceInfo, including centre, range, name and reminder fields. Success closes
     * the screen, and failure shows an error toast.
     */
    private void saveFence() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ElectronicFenceSetActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.resultCode == 10000) {
                        finish();
                    } else {
                        ToastUtils.showError(ElectronicFenceSetActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().saveFence(task, fenceInfo);
    }

    /**
     * Builds the reminder summary. Types 0 and 1 put the trigger time before a not-enter or
     * not-leave text, types 2 and 3 use a plain enter or leave text, and any other type starts
     * from an empty string.
     */
    private String buildRemindText(ElectronicFenceInfo fenceInfo) {
        List<String> weekNameList = new ArrayList<>();
        weekNameList.add(this.getString(R.string.one));
        weekNameList.add(this.getString(R.string.two));
        weekNameList.add(this.getString(R.string.three));
        weekNameList.add(this.getString(R.string.four));
        weekNameList.add(this.getString(R.string.five));
        weekNameList.add(this.getString(R.string.six));
        weekNameList.add(this.getString(R.string.seven));

        String weekDescription = "";

        if (fenceInfo.getType() == 0) {
            weekDescription = weekDescription.concat(fenceInfo.getTriggerTime() + this.getString(R.string.electronic_fence_not_enter));
        } else if (fenceInfo.getType() == 1) {
            weekDescription = weekDescription.concat(fenceInfo.getTriggerTime() + this.getString(R.string.electronic_fence_not_leave));
        } else if(fenceInfo.getType() == 2) {
            weekDescription = weekDescription.concat(this.getString(R.string.electronic_fence_enter));
        } else if(fenceInfo.getType() == 3) {
            weekDescription = weekDescription.concat(this.getString(R.string.electronic_fence_leave));
        }

        // Only type 0 lists weekdays. Day numbers 1 to 7 pick from the seven names, and other
        // values are skipped; for example, [1, 3, 9] gives the week label, day one, the pause
        // mark, then day three.
        if (fenceInfo.getType() == 0) {
            final String week = this.getString(R.string.electronic_fence_week);
            String weeks = "";
            List<Integer> weekList = fenceInfo.getWeekIntList();
            if (weekList != null && !weekList.isEmpty()) {
                Iterator<Integer> iterator = weekList.iterator();
                weeks = week;
                while (iterator.hasNext()) {
                    int day = iterator.next().intValue();
                    if (day > 0 && day <= 7) {
                        // While weeks still equals the bare label no day has been added yet, so
                        // the first day gets no separator in front of it.
                        if (!weeks.equals(week)) {
                            weeks = weeks.concat(getString(R.string.pause_mark));
                        }
                        weeks = weeks.concat(weekNameList.get(day - 1));
                    }
                }
            }
            // Type 0 with no weekdays still appends a single space.
            weekDescription = weekDescription + " " + weeks;
        }
        return weekDescription;
    }
}
