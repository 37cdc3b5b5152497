package com.obdalor.cn.UI.Album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.Model.Album.PhotoInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Album entry, browse / shoot / delete, the photo viewer, against the watch w1001. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class AlbumJobsTest {
    private AlbumActivity entry;

    @Before
    public void openAlbum() {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        AppTestSupport.idle();
        entry = Robolectric.buildActivity(AlbumActivity.class).setup().get();   // as the home tile opens it
    }

    private AlbumDetailActivity open(int entryId, int type) {
        long asked = listCalls();
        entry.findViewById(entryId).performClick();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(type, next.getIntExtra("INTENT_KEY_ALBUM_TYPE", 0));
        AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class, next).setup().get();
        AppTestSupport.waitFor(() -> listCalls() > asked && !ShadowDialog.getLatestDialog().isShowing());
        AppTestSupport.waitForReplies();
        return detail;
    }

    /** Photo lists asked for so far (the server is shared by the tests of this class). */
    private static long listCalls() {
        return AppTestSupport.calls("/watch/getpiclist");
    }

    @Test
    public void theWatchAlbumShowsItsPhotosAndDeletesTheSelected() {
        AlbumDetailActivity album = open(R.id.layout_watch, 2);
        assertEquals("2", AppTestSupport.server.lastCall("/watch/getpiclist").params.get("type"));
        RecyclerView grid = album.findViewById(R.id.rv_album_photos);
        int shown = grid.getAdapter().getItemCount();
        assertTrue(shown >= 2);     // a month header and the photos (702 may be gone: the viewer test deletes it)

        album.findViewById(R.id.tv_album_manage).performClick();
        RecyclerView.ViewHolder oldest = grid.getAdapter().createViewHolder(grid, grid.getAdapter().getItemViewType(shown - 1));
        grid.getAdapter().bindViewHolder(oldest, shown - 1);
        oldest.itemView.performClick();     // the oldest photo, 701, is selected
        album.findViewById(R.id.ll_album_tab_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
        AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("701", AppTestSupport.server.lastCall("/watch/delpics").params.get("ids"));
        assertEquals(album.getString(2131755303), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteShotWaitsForTheWatchThenShowsItsPhoto() throws Exception {
        AlbumDetailActivity album = open(R.id.layout_remote_shoot, 1);
        RecyclerView grid = album.findViewById(R.id.rv_album_photos);
        assertEquals(0, grid.getAdapter().getItemCount());
        album.findViewById(R.id.btn_album_action).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/photograph") != null
                && !album.findViewById(R.id.btn_album_action).isEnabled());
        assertFalse(album.findViewById(R.id.btn_album_action).isEnabled());
        pullToRefresh(album.findViewById(R.id.srl_album));     // the push of the result does not reach the app here
        AppTestSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertTrue(album.findViewById(R.id.btn_album_action).isEnabled());
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void theViewerDeletesThePhotoShownAndHandsItBack() {
        AlbumDetailActivity album = open(R.id.layout_watch, 2);
        album.openPreview(702);     // a tap on a photo of the grid
        Intent request = shadowOf(album).getNextStartedActivityForResult().intent;
        PhotoPreviewActivity viewer = Robolectric.buildActivity(PhotoPreviewActivity.class, request).setup().get();
        viewer.findViewById(R.id.delete_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
        AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("702", AppTestSupport.server.lastCall("/watch/delpics").params.get("ids"));

        viewer.onBackPressed();
        ArrayList<PhotoInfo> deleted = (ArrayList<PhotoInfo>) shadowOf(viewer).getResultIntent().getSerializableExtra("INTENT_KEY_DELETE_PHOTO_LIST");
        assertEquals(702, deleted.get(0).getId());
    }
}
