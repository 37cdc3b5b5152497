/*
 * Groups RxJava subscriptions under a string key so that everything registered under one key can
 * be cancelled together.
 */
package com.obsalin.watch2.Iflytek.prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Subscription;

public class SubscriptionManager
{
    private static final HashMap<String, List<Subscription>> subscriptions = new HashMap<String, List<Subscription>>();

    public static void addSubscription(String collType, Subscription sub)
    {
        // A list is created the first time a key is seen, and duplicate subscriptions are kept.
        List<Subscription> opSubs = subscriptions.get(collType);
        if (opSubs == null)
        {
            subscriptions.put(collType, new ArrayList<Subscription>());
            opSubs = subscriptions.get(collType);
        }
        opSubs.add(sub);
    }

    public static void unsubscribeAll(String collType)
    {
        List<Subscription> opSubs = subscriptions.get(collType);
        if (opSubs != null)
        {
            for (final Subscription sub : opSubs)
            {
                if (!sub.isUnsubscribed())
                    sub.unsubscribe();
            }
            // Subscriptions that are already unsubscribed are skipped. The key is removed
            // afterwards, so a later add starts a new empty list, and an unknown key does nothing.
            subscriptions.remove(collType);
        }
    }
}
