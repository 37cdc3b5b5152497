/*
 * Compares two phone numbers, accepting a longer number whose tail matches the shorter one; empty
 * input fails and equal lengths must match exactly.
 */
package com.obsalin.watch2.Iflytek.prefs;

import android.text.TextUtils;

public class PhoneMatcher
{
    public static boolean isSuffixMatch(String phoneA, String phoneB)
    {
        if (TextUtils.isEmpty(phoneA) || TextUtils.isEmpty(phoneB))
            return false;
        if (phoneA.length() == phoneB.length())
            return phoneA.equals(phoneB);
        String longerPhone = phoneA.length() > phoneB.length() ? phoneA : phoneB;
        String shorterPhone = phoneA.length() < phoneB.length() ? phoneA : phoneB;
        if (shorterPhone.length() < 11) // Ensure that shorter phone is a full
                                        // phone number
            return false;
        // For example, 12345678901 against 8612345678901 drops the shorter number's first digit to
        // give 2345678901. That is compared with the longer number's last 10 digits, so the two
        // match.
        shorterPhone = shorterPhone.substring(1, shorterPhone.length());
        longerPhone = longerPhone.substring(longerPhone.length() - shorterPhone.length(), longerPhone.length());
        return shorterPhone.equals(longerPhone);
    }
}
