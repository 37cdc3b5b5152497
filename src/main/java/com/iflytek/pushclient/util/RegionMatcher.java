/*
 * Compares regions of two character sequences, optionally ignoring case, through
 * String.regionMatches.
 */
package com.iflytek.pushclient.util;

public class RegionMatcher {

    static boolean regionMatches2(CharSequence one, boolean ignoreCase,
            int oneOffset, CharSequence another, int anotherOffset, int len) {
        if (one instanceof String && another instanceof String) {
            final String s1 = (String) one;
            final String s2 = (String) another;
            return s1.regionMatches(ignoreCase, oneOffset, s2, anotherOffset,
                    len);
        }
        // Non-String inputs are turned into Strings first; ranges past either end yield false, as
        // String.regionMatches does.
        final CharSequence s1 = one.toString();
        final CharSequence s2 = another.toString();
        return s1.toString().regionMatches(ignoreCase, oneOffset,
                s2.toString(), anotherOffset, len);
    }
}
