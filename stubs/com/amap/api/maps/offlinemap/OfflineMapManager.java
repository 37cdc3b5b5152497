// Stand-in for AMap (Gaode) SDK: the offline map manager. The city list is whatever
// setCityList gave (the device's store, shared by all managers); a download reports progress on
// the main looper, 25% every 100 ms, then unzip and done.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapManager {
    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String city);

        void onCheckUpdate(boolean hasNew, String city);

        void onRemove(boolean success, String city, String describe);
    }

    private static final List<OfflineMapCity> cities = new ArrayList<>();

    private final OfflineMapDownloadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean paused;

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
    }

    public static void setCityList(List<OfflineMapCity> list) {
        cities.clear();
        cities.addAll(list);
    }

    public ArrayList<OfflineMapCity> getOfflineMapCityList() {
        return new ArrayList<>(cities);
    }

    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        ArrayList<OfflineMapCity> list = new ArrayList<>();
        for (OfflineMapCity city : cities) {
            if (city.getState() == 4) list.add(city);
        }
        return list;
    }

    private OfflineMapCity find(String name) throws AMapException {
        for (OfflineMapCity city : cities) {
            if (city.getCity().equals(name)) return city;
        }
        throw new AMapException("no offline map for city " + name);
    }

    public void downloadByCityName(String name) throws AMapException {
        final OfflineMapCity city = find(name);
        if (city.getState() == 4) {
            report(city, 4);
            return;
        }
        city.setState(2);
        report(city, 2);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (paused) {
                    return;
                }
                if (city.getcompleteCode() < 100) {
                    city.setState(0);
                    city.setCompleteCode(Math.min(100, city.getcompleteCode() + 25));
                    report(city, 0);
                    handler.postDelayed(this, 100);
                } else {
                    city.setState(1);
                    report(city, 1);
                    city.setState(4);
                    report(city, 4);
                }
            }
        }, 100);
    }

    /** Checks the city's data; the data here never changes, so there is no newer version. */
    public void updateOfflineCityByName(final String name) throws AMapException {
        find(name);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCheckUpdate(false, name);
            }
        });
    }

    public void pause() {
        paused = true;
        for (OfflineMapCity city : cities) {
            if (city.getState() == 0 || city.getState() == 2) {
                city.setState(3);
                report(city, 3);
            }
        }
    }

    public void restart() {
        paused = false;
        for (OfflineMapCity city : cities) {
            if (city.getState() == 3) {
                try {
                    downloadByCityName(city.getCity());
                } catch (AMapException e) {
                    // the city is in the list, so it is found
                }
            }
        }
    }

    private void report(OfflineMapCity city, int status) {
        listener.onDownload(status, city.getcompleteCode(), city.getCity());
    }
}
