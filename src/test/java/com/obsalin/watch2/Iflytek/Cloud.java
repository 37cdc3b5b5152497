/*
 * Gives model-level tests a cloud server and a fresh set of app models. start runs the server on a
 * free port, publishes its URL in the watch.server system property, and rebuilds the models.
 * restart clears the AppManager and PrefsHelper singletons, so the next getInstance starts from
 * stored preferences and the database. await pumps the main looper until a request ends. stop must
 * follow every start so that the property does not point at a stopped server.
 */
package com.obsalin.watch2.Iflytek;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.StandInServer;

/** The app's models as a fresh start sees them, talking to the stand-in cloud via watch.server. */
final class Cloud {
    static StandInServer start() throws Exception {
        // Port 0 lets the system choose a free port, and url() reports it.
        StandInServer server = StandInServer.start(0);
        System.setProperty("watch.server", server.url());
        // restart runs after the property is set, so the new models see this server.
        restart();
        return server;
    }

    /** What a new start of the app keeps: preferences and the database, not the models. */
    static void restart() throws Exception {
        // Both static fields are set to null by reflection, which makes the next getInstance build
        // new objects while leaving stored preferences and the database as they were.
        for (Field f : new Field[]{AppManager.class.getDeclaredField("instance"), PrefsHelper.class.getDeclaredField("prefs")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        // Preferences are set up before AppManager is given its context, matching the order the
        // loop above has reset.
        PrefsHelper.init(RuntimeEnvironment.getApplication());
        AppManager.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    static void stop(StandInServer server) {
        server.stop();
        // Clearing the property keeps later tests from reaching a server that is no longer
        // running.
        System.clearProperty("watch.server");
    }

    /** Runs the main looper until the request has ended and its listeners have run. */
    static <T extends OurRequest> T await(T request) throws InterruptedException {
        // After ten seconds the loop gives up and returns the request unfinished, so callers must
        // check its state or status code.
        long end = System.currentTimeMillis() + 10000;
        while (!request.isFinished() && System.currentTimeMillis() < end) {
            // Replies arrive as main-looper tasks, so the looper is idled in each round, with a 5
            // ms sleep to let background work go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs any listeners posted in the same round the request finished.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }
}
