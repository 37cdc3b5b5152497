/*
 * Lets the user add or edit a circular electronic fence on a Google map and submit it through the
 * app's map model. onCreate resolves the fence id from saved state or the intent, loads the shared
 * ElectronicFenceInfo, binds the views, then waits for the map. Once the map is ready, setupFence
 * draws the circle and marker and wires the save button, seek bar and name field. Map clicks move
 * the fence, the seek bar sets its radius, and the remind-way screen returns trigger settings
 * through onActivityResult. Every edit lands in the one fenceInfo object, which saveFence submits
 * as a whole, while deleteFence sends only the id.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.CoordinateUtil;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ElectronicFenceSetActivity_G extends BaseActivity {

    /**
     * Id of the fence on this screen; the value "-1" selects add mode in refreshUserInfo. It is
     * written to the saved state so the same fence is reopened after recreation.
     */
    private String electronicFenceId;
    /**
     * Working copy shared by every handler: lat/lon are held as strings and range as an int in
     * metres, while name, type, trigger time and week are filled from the UI before saveFence
     * submits it.
     */
    private ElectronicFenceInfo fenceInfo;
    /**
     * The circle and marker exist only after setupFence has run in the map-ready callback;
     * moveFence and updateCircleRadius use them, so they depend on the map being ready.
     */
    private Circle fenceCircle;
    private Marker fenceMarker;
    private SeekBar rangeSeekBar;
    private TextView rangeText, remindWayText;
    private RelativeLayout rangeLayout;
    private EditText nameEdit;
    private ImageView deleteButton;
    /**
     * Built in refreshUserInfo, before the map callback fires, so setupFence can hand it to the
     * marker options.
     */
    private BitmapDescriptor markerIcon;
    private GoogleMap googleMap;
    private MapView mapView;
    /**
     * Reused across requests: showLoadingDialog receives the previous instance and its result is
     * stored back here.
     */
    private LoadingDialog loadingDialog;
    private UiSettings uiSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MapsInitializer.initialize(this.getApplicationContext());
        setContentView(R.layout.electronic_fence_set_activity_g);

        // A saved bundle takes priority over the launching intent, so the id survives recreation;
        // onSaveInstanceState writes it under the same key.
        if (savedInstanceState != null) {
            electronicFenceId = savedInstanceState.getString("INTENT_KEY_ELECTRONICFENCE_ID");
        } else {
            electronicFenceId = getIntent().getStringExtra("INTENT_KEY_ELECTRONICFENCE_ID");
        }
        // In add mode the model must still return a non-null info, because refreshUserInfo writes
        // the starting coordinates into it.
        fenceInfo = AppManager.getInstance().getMapModel().getElectronicFenceInfo(electronicFenceId);

        if (null == mapView) {
            mapView = (MapView) this.findViewById(R.id.google_map);
        }
        mapView.a(savedInstanceState);

        // Views and the marker icon are bound before initMap because setupFence, run later from
        // the map callback, uses them.
        refreshUserInfo();
        initMap(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        mapView.a();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.c();
        markerIcon = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INTENT_KEY_ELECTRONICFENCE_ID", electronicFenceId);
    }

    private void initMap(Bundle savedInstanceState) {
        mapView.a(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The map is kept in a field because moveFence and setupFence draw on it after
                // this callback returns.
                ElectronicFenceSetActivity_G.this.googleMap = googleMap;
                uiSettings = ElectronicFenceSetActivity_G.this.googleMap.getUiSettings();
                ElectronicFenceSetActivity_G.this.googleMap.a(CameraUpdateFactory.a(ElectronicFenceSetActivity_G.this.googleMap.a() - 6));
                uiSettings.a(true);
                // Each LatLng passed to this listener's a method is forwarded to moveFence, which
                // relocates the circle, the marker and the stored coordinates.
                ElectronicFenceSetActivity_G.this.googleMap.a(new GoogleMap.b() {
                    @Override
                    public void a(LatLng latLng) {
                        moveFence(latLng);
                    }
                });
                // Drawing waits until here because the circle and marker need a live map.
                setupFence();
            }

        });
    }

    private void refreshUserInfo() {
        rangeSeekBar = (SeekBar) findViewById(R.id.sb_fence_range);
        rangeText = (TextView) findViewById(R.id.tv_fence_range);
        rangeLayout = (RelativeLayout) findViewById(R.id.rl_fence_range);
        nameEdit = (EditText) findViewById(R.id.et_fence_name);
        remindWayText = (TextView) findViewById(R.id.tv_fence_remind_way);
        deleteButton = (ImageView) findViewById(R.id.iv_delete_fence);
        markerIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.location_marker));

        // Add mode has no fence yet, so delete is hidden and the fence starts at the model's
        // current lat/lon, passed through CoordinateUtil before being stored as strings.
        if (electronicFenceId.equals("-1")) {
            // 添加电子围栏界面
            setToolbarTitle(R.string.add_electronic_fence);
            deleteButton.setVisibility(View.GONE);
            Map<String, Double> latlon = CoordinateUtil.convert(AppManager.getInstance().getMapModel().lat, AppManager.getInstance().getMapModel().lon);
            fenceInfo.setLat(String.valueOf(latlon.get("lat")));
            fenceInfo.setLon(String.valueOf(latlon.get("lon")));
        } else {
            // 编辑电子围栏界面
            setToolbarTitle(R.string.edit_electronic_fence);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 每次进入界面再进行一次设置
     */
    private void setupFence() {
        //显示标注
        Double lat = null, lon = null;
        // Coordinates are held as strings and parsed again each time the map becomes ready.
        String strLat = fenceInfo.getLat();
        String strLon = fenceInfo.getLon();
        try {
            lat = Double.valueOf(strLat);
            lon = Double.valueOf(strLon);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        LatLng latLng = new LatLng(lat, lon);
        googleMap.b(CameraUpdateFactory.newLatLng(latLng));
        // The circle is centred on the parsed point, with the stored range in metres as its
        // radius.
        CircleOptions circleOptions = new CircleOptions()
                .center(latLng)
                .radius((double) fenceInfo.getRange())
                .a(getResources().getColor(R.color.color_line_9))
                .a(0.0F);

        fenceCircle = googleMap.addCircle(circleOptions);
        MarkerOptions markerOptions = new MarkerOptions()
                .a(0.5f, 0.9f)
                .position(latLng)
                .icon(markerIcon);

        fenceMarker = googleMap.addMarker(markerOptions);

        ImageView nextImageView = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        nextImageView.setVisibility(View.VISIBLE);
        nextImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString();
                // Name rules: an empty name shows one toast and more than 20 characters shows
                // another; only a valid name is copied into fenceInfo.
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.show(ElectronicFenceSetActivity_G.this, R.string.fence_name_cannot_be_empty);
                } else if (name.length() > 20) {
                    ToastUtils.show(ElectronicFenceSetActivity_G.this, R.string.fence_name_cannot_over_20);
                } else {
                    fenceInfo.setName(name);
                    if (fenceInfo.getRange() <= 300) {
                        // 电子围栏范围不大于 300 米时弹出提示
                        new CommonDialog.AlertDialogBuilder(ElectronicFenceSetActivity_G.this).
                                setTitle(R.string.hint).setMessage(getString(R.string.electronic_fence_range_too_small)).setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // Only the positive button saves, so a range of 250 asks first
                                // while 350 saves at once; cancel leaves the screen open with its
                                // edits.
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
                // Progress is offset by 100, so progress 150 shows and stores a 250 m range.
                rangeText.setText(String.valueOf(progress + 100 + getString(R.string.metre)));

                // Moves the range label along with the thumb: the usable width is the bar width
                // minus size_20, split into 400 steps. For example, a width of 820 px and a
                // size_20 of 20 px give 2.0 px per step, so progress 150 puts the label 300 px
                // from the left.
                double marginUnit = (rangeSeekBar.getWidth() -
                        getResources().getDimensionPixelSize(R.dimen.size_20)) / 400.0;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rangeLayout.getLayoutParams();
                params.setMargins((int) (marginUnit * progress), 0, 0, 0);
                rangeLayout.setLayoutParams(params);
                // The range is written into fenceInfo on every change, and the circle is redrawn
                // at once.
                fenceInfo.setRange(progress + 100);
                updateCircleRadius();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        nameEdit.setText(fenceInfo.getName());
        // Puts the cursor at the end of the restored name.
        nameEdit.setSelection(nameEdit.length());
        remindWayText.setText(buildRemindText(fenceInfo));
        // The initial progress is applied after layout because marginUnit depends on getWidth(),
        // which is unknown before the bar is measured. The listener removes itself so later layout
        // passes do not reset the user's choice; the new value goes through onProgressChanged when
        // it differs from the current one.
        rangeSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rangeSeekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                rangeSeekBar.setProgress(fenceInfo.getRange() - 100);
            }
        });
    }

    /**
     * 设置时间信息
     */
    private void refreshViews() {
        // Re-displays the name and remind text after the remind-way screen returns.
        nameEdit.setText(fenceInfo.getName());
        remindWayText.setText(buildRemindText(fenceInfo));
    }

    /**
     * 移动电子围栏
     */
    public void moveFence(LatLng latLng) {
        // The circle and marker use the raw LatLng, while fenceInfo stores the
        // CoordinateUtil-converted values that saveFence later submits. The camera then animates
        // to the point over 1000 ms.
        fenceCircle.setCenter(latLng);
        Map<String, Double> latlon = CoordinateUtil.convert(latLng.latitude, latLng.longitude);
        fenceInfo.setLat(String.valueOf(latlon.get("lat")));
        fenceInfo.setLon(String.valueOf(latlon.get("lon")));

        googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng), 1000, null);
        fenceMarker.setPosition(latLng);
    }

    /**
     * 设置圆半径
     */
    private void updateCircleRadius() {
        // The radius follows fenceInfo.getRange(), so callers set the range first.
        fenceCircle.a(fenceInfo.getRange());
    }

    /**
     * 提醒方式
     */
    public void onClickLlRemindWay(View v) {
        // The typed name is copied in first: onActivityResult may end in refreshViews, which
        // rewrites nameEdit from fenceInfo, so an unsaved edit would otherwise be lost.
        fenceInfo.setName(nameEdit.getText().toString());

        Intent intent = new Intent(this, ElectronicFenceSetRemindWayActivity.class);
        intent.putExtra("INTENT_KEY_ELECTRONICFENCE_INFO", fenceInfo);
        // Request code 12 is the one matched in onActivityResult.
        this.startActivityForResult(intent, 12);
    }

    /**
     * 删除电子围栏
     */
    public void onClickIvDeleteFence(View v) {
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.hint).setMessage(getString(R.string.confirm_delete) + getString(R.string.electronic_fence) + "?")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        deleteFence();
                    }
                })
                .show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only trigger time, type and week are taken from the returned copy, so the name, range
        // and position edited here are kept. Any non-null data refreshes the views, whatever the
        // request code.
        if (data != null) {
            switch (requestCode) {
                case 12:
                    ElectronicFenceInfo ele = (ElectronicFenceInfo) data.getSerializableExtra("INTENT_KEY_ELECTRONICFENCE_INFO");
                    fenceInfo.setTriggerTime(ele.getTriggerTime());
                    fenceInfo.setType(ele.getType());
                    fenceInfo.setWeek(ele.getWeek());
                    break;
            }
            refreshViews();
        }
    }


    private void deleteFence() {
        // A fresh RequestTask is used per call; its callback reacts to each state change.
        RequestTask requestTask = new RequestTask();
        requestTask.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                // While the state is Getting, the loading dialog is shown; once the task finishes
                // it is dismissed. Only response code 10000 closes the screen, and any other code
                // is shown as an error toast.
                if (requestTask.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoadingDialog(ElectronicFenceSetActivity_G.this, loadingDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogs.dismissLoadingDialog(loadingDialog);
                    if (requestTask.responseCode == 10000) {
                        finish();
                    } else {
                        ToastUtils.showError(ElectronicFenceSetActivity_G.this, R.string.hint, requestTask.responseCode);
                    }
                }
            }
        });
        // Deletion sends only the id, not the edited fenceInfo.
        AppManager.getInstance().getMapModel().requestDeleteElectronicFence(requestTask, electronicFenceId);
    }

    private void saveFence() {
        RequestTask requestTask = new RequestTask();
        // Same callback pattern as deleteFence: a loading dialog while Getting, and the screen
        // closes only on response code 10000.
        requestTask.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (requestTask.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoadingDialog(ElectronicFenceSetActivity_G.this, loadingDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogs.dismissLoadingDialog(loadingDialog);
                    if (requestTask.responseCode == 10000) {
                        finish();
                    } else {
                        ToastUtils.showError(ElectronicFenceSetActivity_G.this, R.string.hint, requestTask.responseCode);
                    }
                }
            }
        });
        // The whole fenceInfo is submitted, including the converted coordinates, range and remind
        // settings.
        AppManager.getInstance().getMapModel().requestSetElectronicFence(requestTask, fenceInfo);
    }

    /**
     * 构造描述字符串
     */
    private String buildRemindText(ElectronicFenceInfo info) {
        // Indexes 0 to 6 hold the labels for days 1 to 7, so a week value maps to weekDays.get(day
        // - 1).
        List<String> weekDays = new ArrayList<>();
        weekDays.add(getString(R.string.one));
        weekDays.add(getString(R.string.two));
        weekDays.add(getString(R.string.three));
        weekDays.add(getString(R.string.four));
        weekDays.add(getString(R.string.five));
        weekDays.add(getString(R.string.six));
        weekDays.add(getString(R.string.seven));

        String remindText = "";
        // Types 0 and 1 begin with the trigger time, types 2 and 3 use fixed text, and any other
        // type yields an empty string.
        if (info.getType() == 0) {
            remindText = remindText.concat(info.getTriggerTime() + getString(R.string.electronic_fence_not_enter));
        } else if (info.getType() == 1) {
            remindText = remindText.concat(info.getTriggerTime() + getString(R.string.electronic_fence_not_leave));
        } else if (info.getType() == 2) {
            remindText = remindText.concat(getString(R.string.electronic_fence_enter));
        } else if (info.getType() == 3) {
            remindText = remindText.concat(getString(R.string.electronic_fence_leave));
        }

        // Only type 0 appends a week part.
        if (info.getType() == 0) {
            String week = getString(R.string.electronic_fence_week);
            String weekRemind = "";
            List<Integer> weekDaysList = info.getWeekIntList();

            // 将周一至周日改为周几的形式
            if (weekDaysList != null && !weekDaysList.isEmpty()) {
                weekRemind = week;
                // Days outside 1..7 are skipped. The separator goes before every day except the
                // first one written, detected by weekRemind still equalling the prefix; for
                // example, [1, 3, 9] gives prefix + one + pause_mark + three.
                for (Integer day : weekDaysList) {
                    if (day <= 0 || day > 7) {
                        continue;
                    }
                    if (!weekRemind.equals(week)) {
                        weekRemind = weekRemind.concat(getString(R.string.pause_mark));
                    }
                    weekRemind = weekRemind.concat(weekDays.get(day - 1));
                }
            }
            // With a null or empty list, weekRemind stays empty and the text ends in a single
            // space.
            remindText = remindText + " " + weekRemind;
        }
        return remindText;
    }
}
