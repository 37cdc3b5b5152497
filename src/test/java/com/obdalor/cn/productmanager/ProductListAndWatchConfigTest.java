/*
 * Covers three jobs: loading the product list that describes the current watch after a relogin,
 * replacing the built-in watch config with the server's, and pulling GPS when the app returns to
 * the foreground. Before each test, logIn logs in, builds a WatchSyncActivity kept in screen, and
 * idles. Each test reads a server call counter before acting, so that its assertions count only
 * the calls its own action caused.
 */
package com.obdalor.cn.productmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.UI.Album.AlbumActivity;
import com.obdalor.cn.UI.User.UserLoginActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.WatchSyncActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The product list and the watch configuration, the GPS pull when the app comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class ProductListAndWatchConfigTest {
    private Activity screen;

    @Before
    public void logIn() {
        AppTestSupport.login();
        screen = Robolectric.buildActivity(WatchSyncActivity.class).setup().get();
        AppTestSupport.idle();
    }

    @Test
    public void theLoginAfterALogoutLoadsTheProductListThatDescribesTheWatch() {
        // Clearing the product models lets the waitFor below detect when the list has been loaded
        // again.
        ProductHelper.getInstance().setProductModels(null);
        int before = AppTestSupport.calls("/api/watchList/");
        // The login screen, opened with the logout extra, is what triggers the reload.
        Robolectric.buildActivity(UserLoginActivity.class, new Intent().putExtra("logout", true)).setup();
        AppTestSupport.waitFor(() -> ProductHelper.getInstance().getProductModels() != null);
        // Exactly one more /api/watchList/ call: the relogin fetched the list once.
        assertEquals(before + 1, AppTestSupport.calls("/api/watchList/"));
        ProductModel model = ProductUtils.getCurrentProductModel();
        // The current watch's product resolves to type D1, which has class time.
        assertEquals("D1", model.getProductType());
        assertTrue(model.isClassTime());
    }

    @Test
    public void theServersConfigForTheProductReplacesTheBuiltInOne() {
        // Alert mode is not yet shown for the watch when the test starts.
        assertFalse(AppManager.getInstance().getExtraModel().isWatchAlertModeShown(screen));
        int before = AppTestSupport.calls("/Watch/GetWatchConfig");
        Activity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // Starting AlbumActivity leads to further GetWatchConfig calls; the wait lasts until at
        // least five more have been made and alert mode is shown.
        AppTestSupport.waitFor(() -> AppTestSupport.calls("/Watch/GetWatchConfig") >= before + 5
                && AppManager.getInstance().getExtraModel().isWatchAlertModeShown(album));
        assertTrue(AppManager.getInstance().getExtraModel().isWatchAlertModeShown(album));
    }

    @Test
    public void comingBackToTheAppPullsTheWatchsGps() {
        ((WatchSyncActivity) screen).setFrontStage(false);
        // The first screen was marked as in the background just above, so the new
        // WatchSyncActivity start counts as coming back.
        int before = AppTestSupport.calls("/watch/pullgpsdata");
        Robolectric.buildActivity(WatchSyncActivity.class).setup();
        AppTestSupport.waitFor(() -> AppTestSupport.calls("/watch/pullgpsdata") > before);
        // Exactly one GPS pull for the return.
        assertEquals(before + 1, AppTestSupport.calls("/watch/pullgpsdata"));
        // The flag read through the first screen is true again after another screen started, so
        // the new start updates state that the first screen also reads.
        assertTrue(((WatchSyncActivity) screen).isFrontStage());
    }
}
