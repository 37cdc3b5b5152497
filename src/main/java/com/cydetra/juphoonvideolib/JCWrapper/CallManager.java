/*
 * Answers call-state questions from the call list of JCClientHolder's call service. That list is
 * read afresh through calls() on every query, so these methods keep no state of their own.
 * getActiveCall picks the focus call. getPendingCall and getNeedAnswerNotActiveCall compare each
 * item with that choice by identity, so they change if it changes. isBusy and getIncomingCall
 * filter on the active flag and the direction instead, and formatCallTime turns a call's talk
 * start into a clock string.
 */
package com.cydetra.juphoonvideolib.JCWrapper;

import com.juphoon.cloud.JCCallItem;
import com.juphoon.cloud.JCClient;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Questions about the calls JCClientHolder's call service holds. The current call is the one in
 * talk, else the first one; any other call is the pending one, which the call screens turn away.
 */
public class CallManager {

    /**
     * Before JCClientHolder.init has created the call service, this returns an empty list, so
     * every query below reads as no calls instead of failing on null.
     */
    private static List<JCCallItem> calls() {
        JCClientHolder holder = JCClientHolder.getInstance();
        return holder.call == null ? Collections.<JCCallItem>emptyList() : holder.call.getCallItems();
    }

    public static boolean isLoggedIn() {
        JCClient client = JCClientHolder.getInstance().client;
        // Also false before init, while client is still null.
        return client != null && client.getState() == JCClient.STATE_LOGINED;
    }

    public static boolean isIdle() {
        return calls().isEmpty();
    }

    /** Busy as a phone line is: a call in talk, or one this phone placed; a call that still rings here is not. */
    public static boolean isBusy() {
        for (JCCallItem item : calls()) {
            // Returns on the first match, so a phone whose only call is an incoming one still
            // ringing (active false, direction in) reports not busy.
            if (item.getActive() || item.getDirection() == JCCallItem.DIRECTION_OUT) {
                return true;
            }
        }
        return false;
    }

    /** The call in focus: the one in talk, else the first call (a new incoming one); null when there is none. */
    public static JCCallItem getActiveCall() {
        // The call in talk wins wherever it sits in the list; list order decides only when no call
        // is active, so two ringing calls [A, B] give A.
        for (JCCallItem item : calls()) {
            if (item.getActive()) {
                return item;
            }
        }
        List<JCCallItem> calls = calls();
        return calls.isEmpty() ? null : calls.get(0);
    }

    public static JCCallItem getCurrentCall() {
        return getActiveCall();
    }

    public static JCCallItem getCurrentCallItem() {
        return getCurrentCall();
    }

    /** A second call beside the current one, null when there is none. */
    public static JCCallItem getPendingCall() {
        JCCallItem current = getCurrentCall();
        for (JCCallItem item : calls()) {
            // Identity comparison against the focus call: with [A in talk, B], current is A and B
            // is returned; with a single call the loop finds nothing and the result is null.
            if (item != current) {
                return item;
            }
        }
        return null;
    }

    public static JCCallItem getOtherCallItem() {
        return getPendingCall();
    }

    /** The first incoming call not yet answered. */
    public static JCCallItem getIncomingCall() {
        for (JCCallItem item : calls()) {
            if (item.getDirection() == JCCallItem.DIRECTION_IN && !item.getActive()) {
                return item;
            }
        }
        return null;
    }

    /** An incoming call waiting for an answer while another call is the current one. */
    public static JCCallItem getNeedAnswerNotActiveCall() {
        JCCallItem current = getCurrentCall();
        for (JCCallItem item : calls()) {
            // Unlike getIncomingCall, this skips the focus call, so a lone ringing call does not
            // count here, because getActiveCall makes it current.
            if (item != current && item.getDirection() == JCCallItem.DIRECTION_IN && !item.getActive()) {
                return item;
            }
        }
        return null;
    }

    /** Talk time so far as mm:ss (h:mm:ss from an hour on); empty before the call is answered. */
    public static String formatCallTime(JCCallItem item) {
        // A begin time of zero or less means talk has not started; a null item gives the same
        // empty string.
        if (item == null || item.getTalkingBeginTime() <= 0) {
            return "";
        }
        // Clamped at zero for a clock that reads before the begin time; the division drops partial
        // seconds.
        long seconds = Math.max(0, (System.currentTimeMillis() - item.getTalkingBeginTime()) / 1000);
        // Example: 3725 s gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, so the result
        // is 1:02:05, while 125 s takes the short branch and gives 02:05.
        if (seconds >= 3600) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatCallDuration(JCCallItem item) {
        return formatCallTime(item);
    }
}
