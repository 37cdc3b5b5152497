/*
 * Keeps one process-wide list of activities in push order, so other code can reach the newest one
 * or finish all of them at once.
 */
package com.obdalor.cn.UI.Shared;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {
    public static List<Activity> activities = new ArrayList<>();

    public static void push(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes each non-null entry that is not already finishing; the entries stay in the list.
     */
    public static void finishAll() {
        if (activities.isEmpty()) return;
        for (Activity item : activities) {
            if (item != null && !item.isFinishing()) {
                item.finish();
            }
        }
    }

    /**
     * Returns the most recently pushed activity still listed, or null when the list is empty.
     */
    public static Activity top() {
        if (activities.isEmpty()) {
            return null;
        }
        return activities.get(activities.size() - 1);
    }
}
