package com.obdalor.cn.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Marker;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Setting.AppSetActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The track of a day, an offline map downloaded, the map type chosen in the app settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class MapTrackOfflineAndTypeTest {
    @Before
    public void logIn() {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        AppTestSupport.waitFor(() -> AppManager.getInstance().getWatchManagerModel().getCurrentWatchId() != null);
    }

    @Test
    public void theTrackOfTodayIsFetchedAndShown() {
        TrackActivity track = Robolectric.buildActivity(TrackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TrackActivity.class)).setup().get();
        AppTestSupport.waitFor(() -> AppManager.getInstance().getMapModel().getLocations() != null
                && !AppManager.getInstance().getMapModel().getLocations().isEmpty());
        assertNotNull(AppTestSupport.server.lastCall("/watch/getlocation").params.get("beginTime"));
        assertEquals(android.view.View.VISIBLE, track.findViewById(R.id.rlt_location).getVisibility());

        // every point gets its mark, again when the same track is loaded once more
        AMap map = ((TextureMapView) ((FrameLayout) track.findViewById(R.id.map_track)).getChildAt(0)).getMap();
        int points = AppManager.getInstance().getMapModel().getLocations().size();
        AppTestSupport.waitFor(() -> marks(map) == points);
        AppManager.getInstance().getMapModel().locationSubject.onNext(0);
        AppTestSupport.waitFor(() -> marks(map) == points);
        assertEquals(points, marks(map));
    }

    private static long marks(AMap map) {
        return map.getOverlays().stream().filter(o -> o instanceof Marker).count();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    public void aCityFoundBySearchIsDownloadedAndAnUpdateCheckFetchesItsNewerVersion() throws Exception {
        // the Chinese app and the watch whose product (LYS4C) has offline maps, as the watch menu picks it
        WatchApplication.getInstance().setChinese(true);
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w1004");
        AppSetActivity settings = Robolectric.buildActivity(AppSetActivity.class).setup().get();
        android.view.ViewGroup row = settings.findViewById(R.id.ll_offline_map);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.getChildAt(0).performClick();
        OffLineMapActivity offline = Robolectric.buildActivity(OffLineMapActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((EditText) offline.findViewById(R.id.editSearchInput)).setText("cd");
        RecyclerView found = FenceJobsTest.laidOut(offline, R.id.recyclerViewOfflineMapSearch);
        assertEquals(1, found.getAdapter().getItemCount());
        found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the search cleared, the downloaded cities show again
        ((EditText) offline.findViewById(R.id.editSearchInput)).setText("");
        assertEquals(View.VISIBLE, offline.findViewById(R.id.layoutDownloadInfo).getVisibility());

        // the map service publishes a newer Chengdu: the update check downloads it, then has nothing newer
        Path newer = Files.createTempFile("cities", ".txt");
        Files.write(newer, "Chengdu,chengdu,cd,31800000,20261201\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("amap.offline.cities", newer.toString());
        try {
            offline.findViewById(R.id.buttonUpdate).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(offline.getString(R.string.string_update_complete), dialogMessage());
            offline.findViewById(R.id.buttonUpdate).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(offline.getString(R.string.string_no_city_update), dialogMessage());

            // an update whose download the map service reports as failed is not told as complete
            Files.write(newer, "Chengdu,chengdu,cd,31800000,20261215\n".getBytes(StandardCharsets.UTF_8));
            offline.findViewById(R.id.buttonUpdate).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            offline.onDownload(-1, 0, "Chengdu");
            assertEquals(offline.getString(R.string.http_error_general), dialogMessage());
        } finally {
            System.clearProperty("amap.offline.cities");
            AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w1001");
        }
    }

    @Test
    public void theSatelliteTypeChosenInTheSettingsIsKept() {
        AppSetActivity settings = Robolectric.buildActivity(AppSetActivity.class).setup().get();
        settings.onClickSetMapType(null);
        SetMapTypeActivity type = Robolectric.buildActivity(SetMapTypeActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        type.findViewById(R.id.checkBoxMapTypeSatelite).performClick();
        type.findViewById(R.id.imageBtnTitleBarSubmit).performClick();
        assertEquals(1, AppManager.getInstance().getMapModel().getMapType());
    }
}
