/*
 * Calls the watch config model's remoteShutdown directly after a login. It checks that the request
 * carries the current watch's id, and that the model then shows that watch as offline.
 */
package com.obdalor.cn.productmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdalor.cn.AppTestSupport;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Remote shutdown (the model's, which no screen calls): the current watch is shut down and shown offline. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class RemoteShutdownTest {

    @Test
    public void theCurrentWatchIsShutDownAndMarkedOffline() {
        AppTestSupport.login();
        // The startup replies are drained so the watch list, with w1001 online, is in the model.
        AppTestSupport.waitForReplies();
        WatchInfo lily = AppManager.getInstance().getWatchManagerModel().findWatchById("w1001");
        assertTrue(lily.isOnline());

        LongTimeoutRequest shutdown = new LongTimeoutRequest();
        // remoteShutdown takes no watch id, so the id in the request must come from the current
        // watch, w1001.
        AppManager.getInstance().getWatchConfigModel().remoteShutdown(shutdown);
        // Polls until the request ends, so the recorded call and the model's update are both in
        // place.
        AppTestSupport.waitFor(shutdown::isFinished);
        assertEquals("w1001", AppTestSupport.server.lastCall("/watch/remoteshutdown").params.get("watchid"));
        // The watch is looked up again instead of reusing lily, and the model's entry for w1001
        // must now be offline.
        assertFalse(AppManager.getInstance().getWatchManagerModel().findWatchById("w1001").isOnline());
    }
}
