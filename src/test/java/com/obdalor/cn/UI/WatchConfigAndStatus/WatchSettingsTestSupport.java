/*
 * Helpers for the watch-settings tests, which work on state those tests share through
 * AppTestSupport: the per-path call counts and last call that AppTestSupport.server records, and
 * list views that are laid out only when a row is looked for.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;

import java.util.Map;

import standin.StandInServer;

/** What the watch-settings tests share: a call waited for, a list row found by its label. */
final class WatchSettingsTestSupport {
    private WatchSettingsTestSupport() {
    }

    /** Waits for a call on the path after the given count and for the replies, and returns its params. */
    static Map<String, String> sentAfter(String path, int before) {
        // Runs queued work until the count on the path rises above before; if it never does, the
        // check two lines down fails.
        AppTestSupport.waitFor(() -> AppTestSupport.calls(path) > before);
        StandInServer.Call call = AppTestSupport.server.lastCall(path);
        // Names the path in the failure so a test that expected a request shows which one never
        // came.
        if (AppTestSupport.calls(path) <= before) throw new AssertionError("nothing sent to " + path);
        // Also waits for the replies, so the screen has acted on the response before the caller
        // asserts on it.
        AppTestSupport.waitForReplies();
        return call.params;
    }

    /** The row of the list whose label (view tvTitle or the given id) is the given string. */
    static View row(Activity activity, RecyclerView list, int labelId, String label) {
        // Measured and laid out by hand so the adapter binds children; only rows that fit in the
        // 480×4000 area exist as children, and a label not among them ends in AssertionError.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(labelId);
            if (label.equals(title.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Resolves the label from a string resource and matches it against the tvTitle view of each
     * row.
     */
    static View row(Activity activity, RecyclerView list, int label) {
        return row(activity, list, R.id.tvTitle, activity.getString(label));
    }
}
