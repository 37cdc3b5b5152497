// Stand-in for AMap (Gaode) SDK: the offline map manager. The cities on offer and the version of
// each are those of cities.txt beside this file (or of the file the system property
// "amap.offline.cities" names), read again on each question, so a newer version published there is
// seen. The device's store (shared by all managers) keeps each city's state and the version it was
// downloaded at; an update check compares that with the version on offer. A download reports
// progress on the main looper, 25% every 100 ms, then unzip and done.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OfflineMapManager {
    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String city);

        void onCheckUpdate(boolean hasNew, String city);

        void onRemove(boolean success, String city, String describe);
    }

    private static final Map<String, OfflineMapCity> cities = new LinkedHashMap<>();
    private static final Map<String, String> offered = new HashMap<>();
    private static final Map<String, String> downloaded = new HashMap<>();

    private final OfflineMapDownloadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean paused;

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
    }

    /** The cities on offer, read from the list file, each the device's own entry; their versions on offer noted. */
    private static synchronized ArrayList<OfflineMapCity> cities() {
        Path file = Paths.get(System.getProperty("amap.offline.cities",
                "stubs/com/amap/api/maps/offlinemap/cities.txt"));
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(",");
                String name = f[0].trim();
                if (!cities.containsKey(name)) {
                    cities.put(name, new OfflineMapCity(name, f[1].trim(), f[2].trim(), Long.parseLong(f[3].trim())));
                }
                offered.put(name, f[4].trim());
            }
        } catch (IOException e) {
            throw new IllegalStateException("no offline map city list at " + file, e);
        }
        return new ArrayList<>(cities.values());
    }

    public ArrayList<OfflineMapCity> getOfflineMapCityList() {
        return cities();
    }

    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        ArrayList<OfflineMapCity> list = new ArrayList<>();
        for (OfflineMapCity city : cities()) {
            if (city.getState() == 4) list.add(city);
        }
        return list;
    }

    private OfflineMapCity find(String name) throws AMapException {
        for (OfflineMapCity city : cities()) {
            if (city.getCity().equals(name)) return city;
        }
        throw new AMapException("no offline map for city " + name);
    }

    public void downloadByCityName(String name) throws AMapException {
        final OfflineMapCity city = find(name);
        final String version = offered.get(name);
        if (city.getState() == 4) {
            if (version.equals(downloaded.get(name))) {
                report(city, 4);
                return;
            }
            city.setCompleteCode(0);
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
                    downloaded.put(city.getCity(), version);
                    city.setState(4);
                    report(city, 4);
                }
            }
        }, 100);
    }

    /** Whether the version on offer differs from the one the city was downloaded at; the listener hears it. */
    public void updateOfflineCityByName(final String name) throws AMapException {
        OfflineMapCity city = find(name);
        final boolean hasNew = city.getState() == 4 && !offered.get(name).equals(downloaded.get(name));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCheckUpdate(hasNew, name);
            }
        });
    }

    public void pause() {
        paused = true;
        for (OfflineMapCity city : cities.values()) {
            if (city.getState() == 0 || city.getState() == 2) {
                city.setState(3);
                report(city, 3);
            }
        }
    }

    public void restart() {
        paused = false;
        for (OfflineMapCity city : cities()) {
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
