/*
 * Shows the location attached to a message notification on a map, with the address text the
 * MapController reports shown below it. onCreate builds the MapController and sets its settings,
 * zoom and address listener through refreshUserInfo. It then restores the MsgInfo from saved state
 * or from the launching intent and calls showLocationInfo, which places the marker and fills in
 * the locationType suffix that the listener appends to the address. The activity's resume, pause
 * and destroy callbacks are forwarded to the controller. onClick toggles the map type, opens the
 * position in an external map app, and starts the fence and track screens.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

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
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.util.ErrorMessageHelper;
import com.obsalin.watch2.Iflytek.Model.Map.MapController;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Map.ElectronicFenceActivity;
import com.obsalin.watch2.Iflytek.UI.Map.TrackActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.ListItem;
import com.obsalin.watch2.Iflytek.common.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class MsgNotificationPositionDetailActivity extends BaseActivity implements View.OnClickListener{
    private ImageView mapTypeIcon;
    private ImageView gpsIcon;
    private ImageView electronicFenceIcon;
    private TextView messageView;
    private TextView addressView;

    /**
     * Last address string delivered by the address listener; it is also formatted into the
     * location URI when the GPS icon is tapped.
     */
    private String addressText;
    /**
     * Localized suffix naming the fix source (GPS, LBS or BeiDou), or empty for other types;
     * showLocationInfo sets it and the address listener appends it.
     */
    private String locationType;
    private MsgInfo msgInfo;

    /**
     * Owns the map view inside fl_map_container and needs the activity's resume, pause and destroy
     * calls forwarded to it.
     */
    private MapController mapController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_notification_position_detail_activity);
        mapTypeIcon = findViewById(R.id.iv_map_type_icon);
        gpsIcon = findViewById(R.id.iv_gps_icon);
        electronicFenceIcon=findViewById(R.id.iv_electronic_fence_icon);
        addressView = findViewById(R.id.tv_address);
        messageView = findViewById(R.id.tv_message);

        mapTypeIcon.setOnClickListener(this);
        gpsIcon.setOnClickListener(this);
        electronicFenceIcon.setOnClickListener(this);
        FrameLayout frameLayout = findViewById(R.id.fl_map_container);
        // The controller is created and attached to the container before refreshUserInfo, because
        // that method sets the settings, zoom and listener on this instance.
        mapController = new MapController();
        mapController.onCreate(this, savedInstanceState, frameLayout);
        refreshUserInfo();

        // A recreated activity takes the MsgInfo that onSaveInstanceState stored under the same
        // key, and a fresh start reads the intent extra. Without a message, nothing is placed on
        // the map.
        if (savedInstanceState != null) {
            msgInfo = (MsgInfo) savedInstanceState.getSerializable("INTENT_KEY_MSG_INFO");
        } else {
            msgInfo = (MsgInfo) getIntent().getSerializableExtra("INTENT_KEY_MSG_INFO");
        }
        if (msgInfo != null) {
            showLocationInfo();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        mapController.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapController.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapController.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the message so that onCreate can rebuild the same screen when the activity is
        // recreated.
        outState.putSerializable("INTENT_KEY_MSG_INFO", msgInfo);
    }

    /**
     * Applies the app-wide map setting, zooms out two levels from the controller's current zoom,
     * and installs the listener that writes the address line.
     */
    private void refreshUserInfo() {
        mapController.setMapSetting(AppManager.getInstance().getMapModel().getMapSetting());
        mapController.setZoomLevel(mapController.getZoomLevel() - 2);
        mapController.setAddressListener(new MapController.AddressListener() {
            @Override
            public void onAddressResult(int code, String errorMsg) {
                String showAddress;
                // Codes 12, 16 and 17 are shown as errors, with the code and message in brackets.
                // For example, code 12 with message "timeout" gives "[12][timeout]" followed by
                // the network error text, while 16 and 17 take their text from ErrorMessageHelper.
                if (code == 12) {
                    showAddress = String.format("[%1$s][%2$s]", String.valueOf(code), String.valueOf(errorMsg))
                            + getString(R.string.amap_error_network_error);
                } else if (code == 16 || code == 17) {
                    showAddress = String.format("[%1$s][%2$s]", String.valueOf(code), String.valueOf(errorMsg))
                            + ErrorMessageHelper.getErrorMessage(MsgNotificationPositionDetailActivity.this, code);
                } else {
                    // Any other code is treated as a result, with errorMsg carrying the address.
                    // It is kept for the map-app URI and shown as the location time, a space, the
                    // address, then the type suffix.
                    addressText = errorMsg;
                    showAddress = msgInfo.getMsgLocationInfo().getTime() + " " + addressText + locationType;
                }
                addressView.setText(showAddress);
            }
        });
    }

    /**
     * Sets the toolbar title from the message category: 0, 10, 20 and 50 map to titles, and any
     * other value keeps the default. It then picks the location type label and places the marker.
     */
    private void showLocationInfo(){
        switch (msgInfo.getCategory()) {
            case 0:
                setToolbarTitle(R.string.msg_notification_sos);
                break;
            case 10:
                setToolbarTitle(R.string.msg_notification_short_message);
                break;
            case 20:
                setToolbarTitle(R.string.msg_notification_hardware);
                break;
            case 50:
                setToolbarTitle(R.string.msg_notification_function);
                break;
            default:
                break;
        }
        switch(msgInfo.getMsgLocationInfo().getType()) {
            // Type 0 means the message carries no location, so the hint is shown and the method
            // returns before any marker is placed.
            case 0:
                addressView.setText(getString(R.string.no_location_info_hint));
                return;
            case 1:
                locationType = getString(R.string.location_type_gps);
                break;
            case 2:
                locationType = getString(R.string.location_type_lbs);
                break;
            case 5:
                locationType = getString(R.string.location_type_beidou);
                break;
            // Unknown types get an empty suffix, so the address line ends without a label.
            default:
                locationType="";
                break;
        }

        double lat = msgInfo.getMsgLocationInfo().getFormatLat();
        double lng = msgInfo.getMsgLocationInfo().getFormatLng();

        // The marker view is inflated without a parent because it is handed to the map as a custom
        // marker. It shows the accuracy value formatted into the location_accuracy string.
        View locationMarkerView = getLayoutInflater().inflate(R.layout.location_marker_view, null);
        TextView locationAccuracyView = (TextView) locationMarkerView.findViewById(R.id.tv_location_accuracy);
        locationAccuracyView.setText(String.format(getString(R.string.location_accuracy), msgInfo.getMsgLocationInfo().getAccuracy()));
        locationAccuracyView.setHorizontallyScrolling(false);
        // Earlier markers are cleared so that only this message's position is shown. The marker
        // and the camera both use level 11.
        mapController.clearMarkers();
        mapController.addMarker(lat, lng, 11, locationMarkerView, 0.5f, 0.6f, false,0);
        mapController.showLocation(lat, lng, 11);
        // Placeholder text that stays until the address listener replaces it.
        addressView.setText(getString(R.string.parsing_address));
        messageView.setText(msgInfo.getTitle() );

    }

    /**
     * Dispatches on the id of the clicked view.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_map_type_icon) {
            // Switches between map types 20 and 21 and sets the icon for the other type. Any other
            // current type is left as it is.
            final int mapType = mapController.getMapType();
            if (mapType == 20) {
                mapController.setMapType(21);
                mapTypeIcon.setImageResource(R.drawable.map_type_nromal_icon);
            } else if (mapType == 21) {
                mapController.setMapType(20);
                mapTypeIcon.setImageResource(R.drawable.map_type_satellite_icon);
            }
        } else if (v.getId() == R.id.iv_gps_icon){

            // Opens the stored position in whatever app handles the location_uri format, filled
            // with latitude, longitude and the last address the listener delivered.
            if(msgInfo!=null&&msgInfo.getMsgLocationInfo()!=null){
                double lat = msgInfo.getMsgLocationInfo().getFormatLat();
                double lng = msgInfo.getMsgLocationInfo().getFormatLng();
                Uri uri = Uri.parse(String.format(getString(R.string.location_uri), String.valueOf(lat), String.valueOf(lng), addressText));
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app can handle the URI, so the user is asked to install a map
                    // app.
                    new CommonDialog.AlertDialogBuilder(this)
                            .setTitle(R.string.please_install_map_app)
                            .setMessage(R.string.please_install_map_app_hint)
                            .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }else{
                // The message has no location info, so a hint dialog is shown instead.
                new CommonDialog.AlertDialogBuilder(this)
                        .setTitle(R.string.hint)
                        .setMessage(R.string.no_location_info_hint)
                        .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else if(v.getId()==R.id.iv_electronic_fence_icon){
            Intent intent = new Intent(this, ElectronicFenceActivity.class);
            startActivity(intent);

        }else if (v.getId() == R.id.iv_track_icon){
            Intent intent = new Intent(this, TrackActivity.class);
            startActivity(intent);
        }else if(v.getId()==R.id.iv_call_icon){
            // Collects the current watch's non-empty numbers (own number, family short number and
            // second number) as list items, so the list holds between zero and three entries.
            WatchInfo watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatchInfo();
                        if (watchInfo != null) {
                            List<ListItem> list = new ArrayList<>();


                            if (!TextUtils.isEmpty(watchInfo.getWatchPhoneNum())) {
                                ListItem watchPhoneNumber = new ListItem();
                                watchPhoneNumber.setTitle(getString(R.string.phone_number));
                                watchPhoneNumber.setContent(watchInfo.getWatchPhoneNum());
                                list.add(watchPhoneNumber);
                            }
                            if (!TextUtils.isEmpty(watchInfo.getShortPhoneNum())) {
                                ListItem shortPhoneNumber = new ListItem();
                                shortPhoneNumber.setTitle(getString(R.string.family_short_number));
                                shortPhoneNumber.setContent(watchInfo.getShortPhoneNum());
                                list.add(shortPhoneNumber);
                            }
                            if (!TextUtils.isEmpty(watchInfo.getSecondPhoneNum())) {
                                ListItem secondPhoneNumber = new ListItem();
                                secondPhoneNumber.setTitle(getString(R.string.one_card_multi_phone_number));
                                secondPhoneNumber.setContent(watchInfo.getSecondPhoneNum());
                                list.add(secondPhoneNumber);
                            }


                            if (list.size() == 0) {
                                // With no number at all, only a hint toast is shown.
                                ToastUtils.show(this, R.string.hint, 11);
                            } else if (list.size() == 1) {
                                Uri uri = Uri.parse("tel:" + list.get(0).getContent());
                                Intent intent1 = new Intent(Intent.ACTION_CALL, uri);

                            } else if (list.size() <= 3) {
                            }
                        }

        }else if(v.getId()==R.id.iv_refresh_icon_slow){

        }
    }
}
