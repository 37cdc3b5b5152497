package com.obdalor.cn.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Setting.AppSetActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** E6 the track of a day, E7 an offline map downloaded, E8 the map type chosen in the app settings. */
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
    }

    @Test
    public void aCityFoundBySearchIsDownloaded() {
        OfflineMapCity beijing = new OfflineMapCity("Beijing", "beijing", "bj", 1000);
        OfflineMapManager.setCityList(Arrays.asList(beijing, new OfflineMapCity("Shanghai", "shanghai", "sh", 900)));
        AppSetActivity settings = Robolectric.buildActivity(AppSetActivity.class).setup().get();
        settings.onClickLlOffLineMap(null);
        OffLineMapActivity offline = Robolectric.buildActivity(OffLineMapActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((EditText) offline.findViewById(R.id.editSearchInput)).setText("bj");
        RecyclerView found = FenceJobsTest.laidOut(offline, R.id.recyclerViewOfflineMapSearch);
        assertEquals(1, found.getAdapter().getItemCount());
        found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, beijing.getState());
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
