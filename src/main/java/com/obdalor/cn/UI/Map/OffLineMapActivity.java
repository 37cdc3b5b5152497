/*
 * Lets the user search offline map cities, see cities near the last known location, and refresh
 * downloaded cities through the AMap OfflineMapManager, which this activity both drives and
 * listens to. onCreate loads the full city list once and wires three RecyclerViews (search
 * results, nearby cities, downloaded cities) to CityAdapter instances. One second later,
 * syncUserInfo fills the downloaded and nearby sections. Each edit of the search box refilters the
 * full list. The update button asks the manager to check every downloaded city; onCheckUpdate
 * counts the answers and starts downloads, and onDownload removes each finished city from
 * downloadingCityNames so the last one re-enables the button and shows a dialog.
 */
package com.obdalor.cn.UI.Map;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.RecyclerItemAnimator;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线地图主界面
 */
public class OffLineMapActivity extends BaseActivity implements OfflineMapManager.OfflineMapDownloadListener {
    private EditText searchInput;
    private RecyclerView searchList;
    private RecyclerView nearbyList;
    private LinearLayout cityHintLayout;
    private LinearLayout emptyLayout;
    private RecyclerView downloadedList;
    private LinearLayout downloadedLayout;
    private Button updateButton;

    /**
     * All three adapters get the same manager instance, so every row talks to the manager this
     * activity listens to.
     */
    private CityAdapter searchAdapter;
    private CityAdapter nearbyAdapter;
    private CityAdapter downloadedAdapter;

    /**
     * These lists are replaced wholesale by the methods that fill them and handed to their adapter
     * through setCities; they stay null until first filled.
     */
    private List<OfflineMapCity> nearbyCities;
    private List<OfflineMapCity> downloadedCities;
    private List<OfflineMapCity> searchCities;
    /**
     * Names of cities whose update download was started in the current round and has not yet
     * reached an ending status; the round is over when it empties.
     */
    private List<String> downloadingCityNames;

    private OfflineMapManager offlineMapManager = null;
    /**
     * Read once in onCreate; filterCities and showNearbyCities both scan this snapshot rather than
     * asking the manager again.
     */
    private List<OfflineMapCity> allCities;
    /**
     * Number of onCheckUpdate callbacks received in the current update round; it is reset to 0
     * when it reaches downloadedCities.size().
     */
    private int checkedCount = 0;
    /**
     * Becomes true when at least one download started in the current round, so the round's end
     * keeps the button disabled and leaves re-enabling to onDownload.
     */
    private boolean hasUpdate = false;
    /**
     * Cleared in onDestroy so that manager callbacks arriving after the screen is gone skip
     * showing dialogs.
     */
    private boolean isActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offline_map);
        setTitleResId(R.string.title_activity_offline_map);
        try {
            offlineMapManager = new OfflineMapManager(this, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list read here is what search and nearby matching use for the whole life of the
        // screen.
        allCities = offlineMapManager.getOfflineMapCityList();

        downloadingCityNames = new ArrayList<>();


        cityHintLayout = (LinearLayout) findViewById(R.id.layoutCityHint);
        emptyLayout = (LinearLayout) findViewById(R.id.layoutEmptyView);
        downloadedLayout = (LinearLayout) findViewById(R.id.layoutDownloadInfo);
        cityHintLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);

        searchInput = (EditText) findViewById(R.id.editSearchInput);

        searchList = (RecyclerView) findViewById(R.id.recyclerViewOfflineMapSearch);
        nearbyList = (RecyclerView) findViewById(R.id.recyclerViewOfflineMapNearby);
        downloadedList = (RecyclerView) findViewById(R.id.recyclerViewOfflineMapDownloaded);

        updateButton = (Button) findViewById(R.id.buttonUpdate);

        if (searchList != null) {
            searchList.setLayoutManager(new LinearLayoutManager(this));
            searchList.setHasFixedSize(true);
            searchList.addItemDecoration(new DividerItemDecoration(this, 1));
            searchList.setItemAnimator(new RecyclerItemAnimator());

            // Each adapter starts with the list field as it is now; the real contents arrive later
            // through setCities followed by notifyDataSetChanged.
            searchAdapter = new CityAdapter(this, searchCities, offlineMapManager);
            searchList.setAdapter(searchAdapter);
        }

        if (nearbyList != null) {
            nearbyList.setLayoutManager(new LinearLayoutManager(this));
            nearbyList.setHasFixedSize(true);
            nearbyList.addItemDecoration(new DividerItemDecoration(this, 1));
            nearbyList.setItemAnimator(new RecyclerItemAnimator());

            nearbyAdapter = new CityAdapter(this, nearbyCities, offlineMapManager);
            nearbyList.setAdapter(nearbyAdapter);
        }

        if (downloadedList != null) {
            downloadedList.setLayoutManager(new LinearLayoutManager(this));
            downloadedList.setHasFixedSize(true);
            downloadedList.addItemDecoration(new DividerItemDecoration(this, 1));
            downloadedList.setItemAnimator(new RecyclerItemAnimator());

            downloadedAdapter = new CityAdapter(this, downloadedCities, offlineMapManager);
            downloadedList.setAdapter(downloadedAdapter);
        }

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text is refiltered after every edit, so deleting characters
                // widens the results again.
                filterCities(searchInput.getText().toString());
            }
        });


        // 延迟同步数据
        Handler handler = new Handler();
        // Runs syncUserInfo once, 1000 ms after creation, on the handler of the thread that ran
        // onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncUserInfo();
            }
        }, 1000);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    /**
     * Refreshes the downloaded section from the manager, then shows nearby cities for the last
     * known location. downloadedCities must be loaded before showNearbyCities runs, because that
     * method skips cities already downloaded. Without a location, the hint section is hidden and
     * the empty view is made invisible but still takes up space.
     */
    private void syncUserInfo() {
        downloadedCities = offlineMapManager.getDownloadOfflineMapCityList();
        if (downloadedCities.size() > 0) {
            downloadedLayout.setVisibility(View.VISIBLE);
            downloadedAdapter.setCities(downloadedCities);
            downloadedAdapter.notifyDataSetChanged();
        } else {
            downloadedLayout.setVisibility(View.GONE);
        }

        if (AppManager.getInstance().getMapModel().lastLocation == null) {
            cityHintLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.INVISIBLE);
        } else {
            String currentCity = AppManager.getInstance().getMapModel().lastLocation.getCity();
            showNearbyCities(currentCity);
        }
    }

    /**
     * Starts an update round: it re-reads the downloaded list so that its size matches the count
     * onCheckUpdate compares against. With 3 downloaded cities of which 2 have updates,
     * onCheckUpdate fires 3 times; on the third call the round ends with the button still
     * disabled, and the second city to reach an ending status in onDownload re-enables it.
     */
    public void onClickBtnUpdateOfflineMap(View view) {

        downloadedCities = offlineMapManager.getDownloadOfflineMapCityList();
        if (downloadedCities.isEmpty()) {
            // With nothing downloaded, no round starts, and the dialog is skipped once the screen
            // is destroyed.
            if (!isActive) {
                return;
            }
            new CustomDialog.Builder(this)
                    .setTitle(R.string.string_hint)
                    .setMessage(R.string.string_no_city_update)
                    .setNegativeButton(R.string.String_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            // A fresh list per round, so names left over from an earlier round cannot delay this
            // round's end.
            downloadingCityNames = new ArrayList<>();
            updateButton.setText(R.string.string_updating);
            // The button stays disabled until either onCheckUpdate finds no updates or onDownload
            // sees the last download end.
            updateButton.setClickable(false);
            for (OfflineMapCity city : downloadedCities) {
                try {
                    // onCheckUpdate counts one callback per city checked here. If a city throws,
                    // it is counted as having no update.
                    offlineMapManager.updateOfflineCityByName(city.getCity());
                } catch (AMapException e) {
                    e.printStackTrace();
                    onCheckUpdate(false, city.getCity());
                }
            }

        }


    }

    /**
     * Collects every city whose name equals the given name exactly, leaving out ones already in
     * downloadedCities (matched by OfflineMapCity equality). An empty result hides the hint
     * section and shows the invisible empty view instead.
     */
    private void showNearbyCities(String name) {
        nearbyCities = new ArrayList<>();
        for (OfflineMapCity city : allCities) {
            if (city.getCity().equals(name)) {
                if (downloadedCities != null && downloadedCities.contains(city)) {
                    continue;
                }
                nearbyCities.add(city);
            }
        }

        if (nearbyCities.size() > 0) {
            cityHintLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            nearbyAdapter.setCities(nearbyCities);
            nearbyAdapter.notifyDataSetChanged();
        } else {
            cityHintLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Matches the text as a case-sensitive substring of each city's name, jianpin or pinyin. Empty
     * text matches nothing, so clearing the field empties the search results.
     */
    private void filterCities(String containText) {
        searchCities = new ArrayList<>();
        for (OfflineMapCity city : allCities) {
            if (!TextUtils.isEmpty(containText)
                    && (city.getCity().contains(containText)
                    || city.getJianpin().contains(containText)
                    || city.getPinyin().contains(containText))) {

                searchCities.add(city);
            }
        }

        if (searchCities.size() >= 0) {
            searchAdapter.setCities(searchCities);
            searchAdapter.notifyDataSetChanged();
        }

        // Any text hides the nearby and downloaded sections; clearing the field shows them again.
        cityHintLayout.setVisibility(View.GONE);
        downloadedLayout.setVisibility(View.GONE);
        // The empty view is shown during a search; syncUserInfo below sets it back according to
        // the location and nearby results.
        emptyLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(containText)) {
            syncUserInfo();
        }
    }

    /**
     * 下载状态变化回调
     *
     */
    @Override
    public void onDownload(int status, int completeCode, String cityName) {
        // status codes reported by OfflineMapManager
        switch (status) {
            // Statuses -1, 4, 101, 102 and 103 all end a city's task. The last city to finish
            // re-enables the button and tells whether its download completed or failed.
            case -1:
                Log.e("amap-download", "download:  ERROR " + cityName);
                // Only cities started by the current update round change state; status callbacks
                // for any other city fall through to the row refresh below.
                if (downloadingCityNames.contains(cityName)) {
                    downloadingCityNames.remove(cityName);
                    // The last pending city decides the dialog, so one failure at the end reports
                    // an error even if earlier cities finished normally.
                    if (downloadingCityNames.isEmpty()) {
                        updateButton.setText(R.string.string_update_city_data);
                        updateButton.setClickable(true);
                        if (isActive) {
                            new CustomDialog.Builder(this)
                                    .setTitle(R.string.string_hint)
                                    .setMessage(R.string.http_error_general)
                                    .setNegativeButton(R.string.String_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
                break;
            // Statuses 0 to 3 only log completeCode as a percentage and leave the update
            // bookkeeping untouched.
            case 0:
                Log.d("amap-download", "download: " + completeCode + "%" + "," + cityName);
                break;
            case 1:
                Log.d("amap-unzip", "unzip: " + completeCode + "%" + "," + cityName);
                break;
            case 2:
                Log.d("amap-waiting", "WAITING: " + completeCode + "%" + "," + cityName);
                break;
            case 3:
                Log.d("amap-pause", "pause: " + completeCode + "%" + "," + cityName);
                break;
            case 4:
                // Same bookkeeping as the error statuses, but the final dialog reports completion
                // instead of an error.
                if (downloadingCityNames.contains(cityName)) {
                    downloadingCityNames.remove(cityName);
                    if (downloadingCityNames.isEmpty()) {
                        updateButton.setText(R.string.string_update_city_data);
                        updateButton.setClickable(true);
                        if (isActive) {
                            new CustomDialog.Builder(this)
                                    .setTitle(R.string.string_hint)
                                    .setMessage(R.string.string_update_complete)
                                    .setNegativeButton(R.string.String_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }

                break;
            // Status 5 changes no state here; only the row refresh below runs for it.
            case 5:

                break;
            case 102:
                Log.e("amap-download", "download:  EXCEPTION_AMAP " + cityName);
                if (downloadingCityNames.contains(cityName)) {
                    downloadingCityNames.remove(cityName);
                    if (downloadingCityNames.isEmpty()) {
                        updateButton.setText(R.string.string_update_city_data);
                        updateButton.setClickable(true);
                        if (isActive) {
                            new CustomDialog.Builder(this)
                                    .setTitle(R.string.string_hint)
                                    .setMessage(R.string.http_error_general)
                                    .setNegativeButton(R.string.String_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
                break;
            case 101:
                Log.e("amap-download", "download:  EXCEPTION_NETWORK_LOADING " + cityName);
                // This status also shows a toast for every city reporting it, whether or not the
                // city is part of the current round.
                Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
                if (downloadingCityNames.contains(cityName)) {
                    downloadingCityNames.remove(cityName);
                    if (downloadingCityNames.isEmpty()) {
                        updateButton.setText(R.string.string_update_city_data);
                        updateButton.setClickable(true);
                        if (isActive) {
                            new CustomDialog.Builder(this)
                                    .setTitle(R.string.string_hint)
                                    .setMessage(R.string.http_error_general)
                                    .setNegativeButton(R.string.String_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
                // The manager is paused after the bookkeeping, so this city no longer holds the
                // round open.
                offlineMapManager.pause();
                break;
            case 103:
                Log.e("amap-download", "download:  EXCEPTION_SDCARD " + cityName);
                if (downloadingCityNames.contains(cityName)) {
                    downloadingCityNames.remove(cityName);
                    if (downloadingCityNames.isEmpty()) {
                        updateButton.setText(R.string.string_update_city_data);
                        updateButton.setClickable(true);
                        if (isActive) {
                            new CustomDialog.Builder(this)
                                    .setTitle(R.string.string_hint)
                                    .setMessage(R.string.http_error_general)
                                    .setNegativeButton(R.string.String_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
                break;
        }

        // After any status, each search and nearby row whose city name matches is redrawn; the
        // downloaded list is not refreshed here. A name listed twice refreshes both rows.
        if (searchCities != null) {
            for (int i = 0; i < searchCities.size(); i++) {
                String cname = searchCities.get(i).getCity();
                if (cityName.equals(cname)) {
                    searchAdapter.notifyItemChanged(i);
                }
            }
        }

        if (nearbyCities != null) {
            for (int i = 0; i < nearbyCities.size(); i++) {
                String cname = nearbyCities.get(i).getCity();
                if (cityName.equals(cname)) {
                    nearbyAdapter.notifyItemChanged(i);
                }
            }
        }


    }

    /**
     * Called once per city checked in a round, either by the manager or directly from the catch in
     * onClickBtnUpdateOfflineMap. With 2 downloaded cities, the first call brings checkedCount to
     * 1 and the second to 2, which ends the round.
     */
    @Override
    public void onCheckUpdate(boolean update, String cityName) {
        Log.d("amap update", cityName + update);
        checkedCount++;
        if (update) {
            // The name is added before the download starts and removed again if downloadByCityName
            // throws, so a city that never started cannot hold the round open.
            downloadingCityNames.add(cityName);
            if (downloadCity(cityName)) {
                hasUpdate = true;
            } else {
                downloadingCityNames.remove(cityName);
            }
        }

        // The round ends only when every downloaded city has answered; with no downloads started,
        // the button is re-enabled here.
        if (downloadedCities != null && checkedCount == downloadedCities.size()) {

            if(hasUpdate) {
                Log.d("amap update", "hasUpdate");
                hasUpdate = false;
                checkedCount = 0;
            } else {
                Log.d("amap update", "has no Update");
                checkedCount = 0;
                updateButton.setText(R.string.string_update_city_data);
                updateButton.setClickable(true);
                // The button is already re-enabled at this point, so a destroyed screen only skips
                // the dialog.
                if (!isActive) {
                    return;
                }
                new CustomDialog.Builder(this)
                        .setTitle(R.string.string_hint)
                        .setMessage(R.string.string_no_city_update)
                        .setNegativeButton(R.string.String_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }


        }
    }

    @Override
    public void onRemove(boolean success, String city, String describe) {

    }

    /**
     * Returns true when downloadByCityName does not throw, and false after logging the
     * AMapException; the call is synchronized on the activity.
     */
    private synchronized boolean downloadCity(String cityName) {
        try {
            offlineMapManager.downloadByCityName(cityName);
            return true;
        } catch (AMapException e) {
            e.printStackTrace();
            return false;
        }
    }
}
