/*
 * Drives the location features of MainActivity and LocationActivityShell against a fixed phone fix
 * and a canned address lookup, checking the requests the server records. The @Before step sets the
 * phone at 39.95, 116.35 and an address source that turns a latitude into "Park Road " plus its
 * rounded value. It then opens MainActivity and waits for a current watch id, which every test
 * needs. Each test then waits on the server's recorded calls or on view text, because the app's
 * requests finish asynchronously.
 */
package com.obdalor.cn.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** The phone's location shared on coming to the front, the watch on the map, my location sent to the watch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class LocationJobsTest {
    @Before
    public void logInWithAPhoneFix() {
        AMapLocation phone = new AMapLocation("amap");
        phone.setLatitude(39.95);
        phone.setLongitude(116.35);
        phone.setCountry("中国");
        AMapLocationClient.setLocationSource(phone);
        // The address depends only on the latitude. The watch's fix 39.908722 rounds to 40, giving
        // "Park Road 40", the text the map status and the navigation label are checked for.
        GeocodeSearch.setAddressSource((lat, lon) -> "Park Road " + Math.round(lat));
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        // Without a current watch there is nothing to locate, so the tests would wait on a map or
        // a request that never comes.
        AppTestSupport.waitFor(() -> AppManager.getInstance().getWatchManagerModel().getCurrentWatchId() != null);
    }

    @Test
    public void comingToTheFrontSharesThePhoneLocation() {
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/user/share_location_to_server") != null);
        StandInServer.Call call = AppTestSupport.server.lastCall("/user/share_location_to_server");
        assertTrue(call.body, call.body.contains("\"lat\""));
        // The map model must hold the phone's latitude from the @Before fix, to within 1e-9.
        assertEquals(39.95, AppManager.getInstance().getMapModel().latitude, 1e-9);
    }

    @Test
    public void theMapShowsTheWatchAddressAndSendsMyLocation() {
        LocationActivityShell shell = Robolectric.buildActivity(LocationActivityShell.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationActivityShell.class)).setup().get();
        TextView status = shell.findViewById(R.id.text);
        AppTestSupport.waitFor(() -> status.getText().toString().contains("Park Road"));
        assertTrue(status.getText().toString(), status.getText().toString().contains("Park Road 40"));
        assertTrue(AppTestSupport.server.lastCall("/watch/getcurrentstate") != null);

        // The click is made only once the map model holds a non-zero latitude, so the pushed text
        // can carry the phone's 39.95.
        AppTestSupport.waitFor(() -> AppManager.getInstance().getMapModel().latitude != 0);
        shell.findViewById(R.id.my_location).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/PushCommonText") != null);
        String text = AppTestSupport.server.lastCall("/watch/PushCommonText").params.get("text");
        assertTrue(text, text.contains("positionNavi") && text.contains("39.95"));
    }

    @Test
    public void theNavigateButtonOpensAMapAtTheWatch() {
        LocationActivityShell shell = Robolectric.buildActivity(LocationActivityShell.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationActivityShell.class)).setup().get();
        TextView status = shell.findViewById(R.id.text);
        AppTestSupport.waitFor(() -> status.getText().toString().contains("Park Road"));
        shell.findViewById(R.id.navigate).performClick();
        Intent map = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI points at the watch's coordinates rather than the phone's, and labels the
        // pin with the address resolved from them.
        assertEquals("geo:39.908722,116.397499?q=39.908722,116.397499(Park Road 40)", map.getDataString());
    }
}
