/*
 * Runs the app's models against the test cloud without any screen. Before each test, setUp starts
 * the server through Cloud and logs in; after each test, tearDown stops it. The first test
 * restarts the models and checks that the token, the current watch and the stored watches come
 * back from preferences and the database, and that the next request sends the restored token. The
 * second test starts contact, group and message fetches together, awaits each of them, then reads
 * what the models kept.
 */
package com.obsalin.watch2.Iflytek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Model requests to the stand-in cloud, and what the models keep of the replies. */
@RunWith(RobolectricTestRunner.class)
public class ModelRoundTripTest {
    private StandInServer server;
    private AppManager app;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        app = AppManager.getInstance();
        // The password as the login screen sends it (3DES of the demo password).
        LongTimeoutRequest login = new LongTimeoutRequest();
        // The password is passed as the login screen encodes it, as the note above says; the
        // remaining arguments are sent as they stand.
        app.getUserModel().login(login, "13800000001", "FfW7JzTod6GOIYfZD79SAg==", "did-1", "cydetra", "en_us");
        // Login must end with status code 10000 before any test runs.
        assertEquals(10000, Cloud.await(login).statusCode);
    }

    @After
    public void tearDown() {
        // Stops the server and clears watch.server so the next test starts a new one.
        Cloud.stop(server);
    }

    @Test
    public void loginKeepsTheUserAndWatchesAcrossARestart() throws Exception {
        String token = app.getUserModel().getUserInfo().getToken();
        assertFalse(token.isEmpty());
        // Login stores the user id in preferences under APP_SP_KEY_LOGIN_USER_ID.
        assertEquals("u1001", PrefsHelper.getString("APP_SP_KEY_LOGIN_USER_ID", ""));

        // restart drops the models, so the values checked next can come only from what was stored.
        Cloud.restart();
        app = AppManager.getInstance();
        assertEquals(token, app.getUserModel().getUserInfo().getToken());
        assertEquals("w1001", app.getWatchManagerModel().getCurrentWatchId());
        // The first watch read from the shared data model must still be named Lily.
        assertEquals("Lily", app.getSharedDataModel().loadWatches().get(0).getName());

        LongTimeoutRequest list = new LongTimeoutRequest();
        app.getWatchManagerModel().fetchWatchList(list);
        Cloud.await(list);
        // The first request after the restart carries the restored token.
        assertEquals(token, server.lastCall("/watch/getwatchlist").token);
    }

    @Test
    public void contactsGroupsAndNotificationsAreKept() throws Exception {
        LongTimeoutRequest contacts = new LongTimeoutRequest();
        LongTimeoutRequest groups = new LongTimeoutRequest();
        LongTimeoutRequest msgs = new LongTimeoutRequest();
        // All three requests are started before any await, so they run at the same time; awaiting
        // them in turn is enough.
        app.getContactsModel().fetchContacts(contacts);
        app.getChatModel().requestGroups(groups);
        app.getMsgModel().fetchMessages(RuntimeEnvironment.getApplication(), msgs);
        Cloud.await(contacts);
        Cloud.await(groups);
        Cloud.await(msgs);

        List<String> names = new ArrayList<>();
        for (ContactsInfo c : app.getContactsModel().getContacts()) names.add(c.getName());
        // Names are compared in the order the contacts model keeps them.
        assertEquals("[Mum, Dad, Grandma]", names.toString());
        assertTrue(app.getContactsModel().getContacts().get(0).isHaveAuthorityMonitor());

        boolean family = false;
        // |= makes this true if any group belongs to w1001.
        for (GroupInfo g : app.getChatModel().getGroups()) family |= "w1001".equals(g.getWatchId());
        assertTrue(family);

        // After the message fetch, the unread count is 3.
        assertEquals(3, app.getSharedDataModel().getUnreadMsgCount());
    }
}
