/*
 * Keeps message channel items in a static flat list and in a static map keyed by user or group id,
 * and removes or clears entries from both together.
 */
package com.cydetra.juphoonvideolib.JCWrapper.cache;

import android.text.TextUtils;

import com.juphoon.cloud.JCMessageChannelItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageChannelCache {
    private static List<JCMessageChannelItem> messages = new ArrayList<>();

    private static Map<String, List<JCMessageChannelItem>> messagesByKey = new HashMap<>();

    public static void removeMessages(String key) {
        messagesByKey.remove(key);
        // The index only advances when nothing is removed, because removal shifts later items
        // down; for example [A(user u1), B(group g1), C(user u1)] with key u1 leaves [B].
        for (int i = 0; i < messages.size();) {
            JCMessageChannelItem item = messages.get(i);
            // type 0 is keyed by user id, other types by group id
            String key1 = item.getType() == 0 ? item.getUserId() : item.getGroupId();
            if (TextUtils.equals(key1, key)) {
                messages.remove(i);
            } else {
                i++;
            }
        }
    }

    public static void clear() {
        messagesByKey.clear();
        messages.clear();
    }
}
