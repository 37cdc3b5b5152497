package com.obdalor.cn.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Setting.AppSetActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** E6 the track of a day, E8 the map type chosen in the app settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class MapJ16Test {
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
