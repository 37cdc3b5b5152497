/*
 * Drives the remote-shoot flow end to end under the Wi-Fi application config. It logs in on
 * MainActivity, opens the album entry screen and follows its remote-shoot tile to
 * AlbumDetailActivity. It then presses the action button and waits for the watch's push to refill
 * the photo grid. A count of list requests taken before that wait lets the test tell a push-driven
 * /watch/getpiclist fetch apart from the one made when the screen opened.
 */
package com.obdalor.cn.UI.Album;

import static com.obdalor.cn.AppTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.Framework.PushJobsTest;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Album.AlbumModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Remote shoot: the watch's "photograph" push reaches the album, which shows the new photo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushJobsTest.OnWifi.class)
public class AlbumRemoteShotPushTest {

    /**
     * Counts the requests made to /watch/getpiclist so far; only the difference between two
     * readings matters.
     */
    private static long listCalls() {
        return AppTestSupport.calls("/watch/getpiclist");
    }

    @Test
    public void theShotsPushShowsTheNewPhotoWithoutARefresh() {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        // Waits for both the /user/updatedid call and at least one registered push device, because
        // the shot's outcome reaches the album as a push.
        AppTestSupport.waitFor(() -> server.lastCall("/user/updatedid") != null && !server.push().devices().isEmpty());
        AlbumActivity entry = Robolectric.buildActivity(AlbumActivity.class).setup().get();   // as the home tile opens it
        entry.findViewById(R.id.layout_remote_shoot).performClick();
        // Robolectric records started activities without launching them, so the tile's intent is
        // captured here and used to build the next screen by hand.
        Intent next = shadowOf(entry).getNextStartedActivity();
        AlbumDetailActivity album = Robolectric.buildActivity(AlbumDetailActivity.class, next).setup().get();
        AppTestSupport.waitForReplies();
        RecyclerView grid = album.findViewById(R.id.rv_album_photos);
        // The grid starts empty, so any row that appears later can only come from the fetch the
        // push causes.
        assertEquals(0, grid.getAdapter().getItemCount());

        album.findViewById(R.id.btn_album_action).performClick();
        // A disabled action button is the sign that the shot request went out and the screen is
        // now waiting.
        AppTestSupport.waitFor(() -> server.lastCall("/watch/photograph") != null && !album.findViewById(R.id.btn_album_action).isEnabled());
        assertFalse(album.findViewById(R.id.btn_album_action).isEnabled());     // waiting for the watch
        // This snapshot is taken after the shot request, so the comparison below counts only the
        // fetches made since then.
        long lists = listCalls();
        AppTestSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        assertTrue(listCalls() > lists);     // the push made the album fetch the new photo
        assertEquals(2, grid.getAdapter().getItemCount());     // a month header and the photo
        assertTrue(album.findViewById(R.id.btn_album_action).isEnabled());
        assertEquals(AlbumModel.REMOTE_CAMERA_STATE.Success, AppManager.getInstance().getAlbumModel().getState("w1001"));
    }
}
