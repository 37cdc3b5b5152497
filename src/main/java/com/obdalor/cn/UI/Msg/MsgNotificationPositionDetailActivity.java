/*
 * Shows one location message on a map: a marker at the message's coordinates, the reverse-geocoded
 * address with the time and a type label, and buttons for map type, navigation and the fence
 * screen. onCreate builds the MapController and configures it and its address callback in
 * syncUserInfo. It then reads the MsgInfo from saved state or the intent and binds it, so the
 * geocode result reaches a listener that is already in place. The map follows the activity
 * lifecycle through resume, pause and destroy, and the address from the callback is reused to
 * build the navigation link.
 */
package com.obdalor.cn.UI.Msg;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Map.ElectronicFenceActivity;
import com.obdalor.cn.UI.Map.TrackActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.RecyclerView.ListItem;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.constants.ErrorMessages;
import com.obsalin.watch2.Iflytek.Model.Map.MapController;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.util.ArrayList;
import java.util.List;

public class MsgNotificationPositionDetailActivity extends BaseActivity implements View.OnClickListener{
    private ImageView mapToggleButton;// 切换卫星地图的类形
    private ImageView navigateButton;// 导航
    private ImageView fenceButton;
    private TextView locationText;

    private TextView titleText;
    /**
     * Last successfully geocoded address; only the address callback sets it and only the
     * navigation branch reads it.
     */
    private String address;
    private MapController mapView;
    private MsgInfo msgInfo;
    /**
     * Suffix appended to the address text. bindMsgInfo chooses it by location type before the
     * geocode request is made.
     */
    private String typeLabel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_msg_detail_position);
        mapToggleButton = (ImageView) findViewById(R.id.iv_notification_msg_position_detail_map_toggle_index);
        navigateButton = (ImageView)findViewById(R.id.iv_navigation);

        fenceButton = (ImageView)findViewById(R.id.iv_electronic_fence);

        locationText = (TextView)findViewById(R.id.tv_location_position);

        titleText = (TextView)findViewById(R.id.tv_title);



        mapToggleButton.setOnClickListener(this);
        navigateButton.setOnClickListener(this);
        fenceButton.setOnClickListener(this);
        FrameLayout container = (FrameLayout)findViewById(R.id.v_map);
        //地图业务对象
        this.mapView = new MapController();
        // 地图初始化
        this.mapView.init(this, savedInstanceState, container);
        // Runs before msgInfo is read, so the address listener is set before bindMsgInfo starts
        // reverse geocoding.
        this.syncUserInfo();

        if (savedInstanceState != null) {
            // Saved state takes priority over the intent; a missing MsgInfo leaves the map without
            // a marker or address.
            msgInfo = (MsgInfo) savedInstanceState.getSerializable("INTENT_KEY_MSG_INFO");
        } else {
            msgInfo = (MsgInfo) getIntent().
                    getSerializableExtra("INTENT_KEY_MSG_INFO");
        }
        if (msgInfo != null) {
            bindMsgInfo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("INTENT_KEY_MSG_INFO", msgInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map is forwarded each lifecycle step here and in onPause and onDestroy.
        this.mapView.resume();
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
    /******************************************* 地图方法************************************************/
    private void syncUserInfo() {
        mapView.setMapClickListener(AppManager.getInstance().getMapModel().getMapClickListener());
        // Starts two levels below the map's maximum zoom, for example 18 when the maximum is 20.
        mapView.setZoom(mapView.getMaxZoom() - 2.0f);
        this.mapView.setAddressListener(new MapController.AddressCallback() {
            public void onAddressResult(int resultCode, String addressName) {
                String displayText = "";
                // Code 12, and codes 16 and 17, show the code and the returned name in brackets
                // followed by an error text. Any other code is treated as a result and stores the
                // address.
                if (resultCode == 12) {
                    displayText = String.format("[%1$s][%2$s]", String.valueOf(resultCode), String.valueOf(addressName));
                    displayText += getString(R.string.address_err);
                } else if (resultCode == 16 || resultCode == 17) {
                    displayText = String.format("[%1$s][%2$s]", String.valueOf(resultCode),String.valueOf(addressName));
                    displayText += ErrorMessages.getErrorMessage(MsgNotificationPositionDetailActivity.this, resultCode);
                } else {
                    address = addressName;
                    // Builds "time address label" from the location time, the resolved address and
                    // typeLabel.
                    displayText = msgInfo.getMsgLocationInfo().getTime() + " " + address + typeLabel;
                }

                locationText.setText(displayText);

            }

        });
    }

    private void bindMsgInfo()
    {
        // Title resource per message category; other categories keep the default title.
        switch(msgInfo.getCategory())
        {
            case 0:
                setTitleResId(2131755593);
                break;
            case 10:
                setTitleResId(2131755592);
                break;
            case 20:
                setTitleResId(2131755591);
                break;
            case 50:
                setTitleResId(2131755590);
                break;
            default:
                break;
        }
        // Type 0 shows the no-location text and skips the marker and geocoding below. Types 1, 2
        // and 5 get their own labels, and any other type gets an empty one.
        switch(msgInfo.getMsgLocationInfo().getType())
        {
            case 0:
                locationText.setText(getString(R.string.no_location_info));
                break;
            case 1:
                typeLabel = getString(2131755533);
                break;
            case 2:
                typeLabel = getString(2131755534);
                break;
            case 5:
                typeLabel = getString(2131755532);
                break;
            default:
                typeLabel = "";
                break;
        }
        if (msgInfo.getMsgLocationInfo().getType() != 0) {
            double latitude = msgInfo.getMsgLocationInfo().getFormatLat();
            double longitude = msgInfo.getMsgLocationInfo().getFormatLng();
            // Inflates the marker view, which shows the accuracy formatted through
            // location_accuracy_index.
            View trackingView = getLayoutInflater().inflate(R.layout.item_current_msg, null);
            TextView accuracyText = (TextView) trackingView.findViewById(R.id.tv_location_accuracy);
            accuracyText.setText(String.format(
                    getString(R.string.location_accuracy_index),
                    msgInfo.getMsgLocationInfo().getAccuracy()));

            // Lets the accuracy text wrap instead of scrolling sideways inside the marker.
            accuracyText.setHorizontallyScrolling(false);
            this.mapView.applyZoom();
            this.mapView.addViewMarker(
                    latitude,
                    longitude,
                    11,
                    trackingView,
                    0.5f,
                    0.6f,
                    false,
                    0
            );
            // The address arrives later through the listener set in syncUserInfo; until then the
            // placeholder text set below is shown.
            this.mapView.reverseGeocode(latitude, longitude, 11);
            locationText.setText(getString(R.string.map_message_address_request));
            titleText.setText(msgInfo.getTitle());
        }


    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_notification_msg_position_detail_map_toggle_index) {          //切换地图类型（卫星图与平面图）
            // Switches between the two map types 20 and 21 and shows the icon for the other type;
            // any other type is left unchanged.
            int mapType = mapView.getMapType();
            if (mapType == 20) {
                mapView.setMapType(21);
                mapToggleButton.setImageResource(R.drawable.ic_flat_map_button);
            } else if (mapType == 21) {
                mapView.setMapType(20);
                mapToggleButton.setImageResource(R.drawable.ic_satellite_map_button);
            }
        } else if (v.getId() == R.id.iv_navigation) {  //导航按钮
            // Navigation needs location info; without it, a dialog reports that there is none.
            if (msgInfo != null && msgInfo.getMsgLocationInfo() != null) {
                double latitude = msgInfo.getMsgLocationInfo().getFormatLat();
                double longitude = msgInfo.getMsgLocationInfo().getFormatLng();
                // The navigate_by_amap format receives the latitude, longitude and geocoded
                // address as strings; the address is whatever the callback last stored.
                Uri marsURI = Uri.parse(String.format(getString(R.string.navigate_by_amap), String.valueOf(latitude), String.valueOf(longitude), address));
                // If no installed app handles the view intent, a dialog shows the install_amap
                // message instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, marsURI));
                } catch (ActivityNotFoundException ex) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(MsgNotificationPositionDetailActivity.this);
                    builder.setTitle(R.string.mars_navigation_page_title);
                    builder.setMessage(R.string.install_amap);
                    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }

            } else {
                CustomDialog.Builder builder = new CustomDialog.Builder(MsgNotificationPositionDetailActivity.this);
                builder.setTitle(R.string.alertDialog_title);
                builder.setMessage(R.string.no_location_info);
                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        } else if (v.getId() == R.id.iv_electronic_fence) {                    //电子围栏
            // Opens the fence screen without extras.
            Intent i = new Intent(MsgNotificationPositionDetailActivity.this,
                    ElectronicFenceActivity.class);
            startActivity(i);
        } else if (v.getId() == R.id.rl_tracing) {                             //跟踪信息
            Intent i = new Intent(MsgNotificationPositionDetailActivity.this,
                    TrackActivity.class);
            startActivity(i);
        } else if (v.getId() == R.id.iv_call) {
            // Collects the watch's non-empty numbers in the order personal, short, second. With
            // none, error code 11 is shown; with exactly one, it is dialed directly through
            // ACTION_CALL.
            WatchInfo currentWatch = AppManager.getInstance().
                    getWatchManagerModel().getCurrentWatchInfo();
            // With no current watch, the tap does nothing.
            if (currentWatch == null) {
                return;
            }
            List<ListItem> list = new ArrayList<>();
            if (!TextUtils.isEmpty(currentWatch.getWatchPhoneNum())) {
                ListItem item = new ListItem();
                item.setTitle(getString(R.string.personal_number));
                item.setSubtitle(currentWatch.getWatchPhoneNum());
                list.add(item);
            }
            if (!TextUtils.isEmpty(currentWatch.getShortPhoneNum())) {
                ListItem item = new ListItem();
                item.setTitle(getString(R.string.short_number));
                item.setSubtitle(currentWatch.getShortPhoneNum());
                list.add(item);
            }
            if (!TextUtils.isEmpty(currentWatch.getSecondPhoneNum())) {
                ListItem item = new ListItem();
                item.setTitle(getString(R.string.second_number));
                item.setSubtitle(currentWatch.getSecondPhoneNum());
                list.add(item);
            }
            if (list.size() == 0) {
                ErrorDialogs.showErrorCode(this, R.string.alertDialog_title, 11);
            } else if (list.size() == 1) {
                Uri uri = Uri.parse("tel:" + list.get(0).getSubtitle());
                Intent intent = new Intent(Intent.ACTION_CALL, uri);
                startActivity(intent);
            }
        }
    }

}
