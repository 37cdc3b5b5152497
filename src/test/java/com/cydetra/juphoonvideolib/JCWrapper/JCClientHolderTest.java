/*
 * Drives the call wrapper's singleton through login, incoming, answered, second and ended calls,
 * and records the EventBus events it posts through the subscribed onEvent. The shared holder
 * outlives each test, so a combined before-and-after method ends every call and logs out around
 * each one. Only the first test registers, so only it collects events.
 */
package com.cydetra.juphoonvideolib.JCWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.CallRemoveEvent;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.JCEvent;
import com.cydetra.juphoonvideolib.JCWrapper.cache.GroupCache;
import com.juphoon.cloud.JCCallItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The video-call wrapper's events and caches. */
@RunWith(RobolectricTestRunner.class)
public class JCClientHolderTest {
    private final List<JCEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(JCEvent event) {
        events.add(event);
    }

    /**
     * Unregisters first so clean-up events are never recorded, then initialises the holder so its
     * call and client can be used.
     */
    @Before
    @After
    public void endCallsAndLogOut() {
        EventBus.getDefault().unregister(this);
        JCClientHolder holder = JCClientHolder.getInstance();
        holder.init(RuntimeEnvironment.getApplication());
        // Iterates a copy, since each term may change the live list of call items.
        for (JCCallItem item : new ArrayList<>(holder.call.getCallItems())) {
            holder.call.term(item, 8, "");
        }
        holder.client.logout();
    }

    /**
     * Reduces the events to their types so one equals check covers the whole order.
     */
    private List<JCEvent.EventType> types() {
        List<JCEvent.EventType> types = new ArrayList<>();
        for (JCEvent event : events) {
            types.add(event.getEventType());
        }
        return types;
    }

    @Test
    public void loginAndAnIncomingCallArriveAsEvents() {
        EventBus.getDefault().register(this);
        JCClientHolder holder = JCClientHolder.getInstance();
        holder.client.login("parent-1", "secret");
        // Runs the main looper's queued work, which is when the login event reaches the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JCEvent.EventType.LOGIN, events.get(0).getEventType());
        assertTrue(CallManager.isLoggedIn());
        assertEquals("parent-1", holder.currentUser.getUserId());

        // Until it is answered, the incoming call is also the current call.
        holder.call.receiveCall("watch-7", true, "{}");
        JCCallItem incoming = CallManager.getIncomingCall();
        assertSame(incoming, CallManager.getCurrentCall());
        holder.call.answer(incoming, true);
        assertSame(incoming, CallManager.getActiveCall());
        assertNull(CallManager.getIncomingCall());
        // Reason 6 is checked later on the removal event.
        holder.call.term(incoming, 6, "");

        // Each add, update and remove is followed by a CALL_UI event.
        assertEquals(List.of(JCEvent.EventType.LOGIN, JCEvent.EventType.CALL_ADD, JCEvent.EventType.CALL_UI,
                JCEvent.EventType.CALL_UPDATE, JCEvent.EventType.CALL_UI, JCEvent.EventType.CALL_REMOVE,
                JCEvent.EventType.CALL_UI), types());
        // Index 5 is the CALL_REMOVE, carrying the reason given to term.
        assertEquals(6, ((CallRemoveEvent) events.get(5)).reason);
        assertTrue(CallManager.isIdle());
    }

    @Test
    public void aSecondCallIsThePendingOneAndGroupTimestampsClear() {
        JCClientHolder holder = JCClientHolder.getInstance();
        holder.call.receiveCall("watch-7", true, "{}");
        holder.call.answer(CallManager.getCurrentCall(), true);
        // A second call while one is active becomes the pending call, the one still needing an
        // answer, and makes the manager busy.
        holder.call.receiveCall("watch-8", true, "{}");
        assertEquals("watch-8", CallManager.getPendingCall().getUserId());
        assertEquals("watch-8", CallManager.getNeedAnswerNotActiveCall().getUserId());
        assertTrue(CallManager.isBusy());

        GroupCache.putTimestamp("g1", 42L);
        assertEquals(42L, GroupCache.getTimestamp("g1"));
        // After clear, an unknown key reads as 0.
        GroupCache.clear();
        assertEquals(0L, GroupCache.getTimestamp("g1"));
    }
}
