// Stand-in for Umeng analytics: records the pages shown and the errors reported, sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    private static final List<String> reportedErrors = new ArrayList<>();
    private static int resumed;

    public static void onResume(Context context) { resumed++; }

    public static void onPause(Context context) { resumed--; }

    public static void reportError(Context context, String error) { reportedErrors.add(error); }

    public static List<String> getReportedErrors() { return reportedErrors; }
}
