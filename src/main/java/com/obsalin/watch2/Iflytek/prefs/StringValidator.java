/*
 * Regex checks for digits, letters and common Chinese characters, plus helpers that clean up phone
 * numbers and put a hyphen after a landline's area code. Every check returns false for null or
 * empty input.
 */
package com.obsalin.watch2.Iflytek.prefs;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringValidator
{
    public static boolean isDigits(String value)
    {
        return value != null && value.matches("^[0-9]+$");
    }
    public static boolean isSignedDigits(String value)
    {
        // One optional leading plus sign is allowed but no minus, so "+12" passes and "-12" fails.
        return value != null && value.matches("^(\\+)?[0-9]+$");
    }
    public static boolean isChinese(String value)
    {
        // The class covers only U+4E00 to U+9FA5, so Chinese punctuation and rarer ideographs
        // fail.
        return value != null && value.matches("^[\u4e00-\u9fa5]+$");
    }
    public static boolean isChineseOrAlnum(String value)
    {
        return value != null && value.matches("^[a-z0-9A-Z\u4e00-\u9fa5]+$");
    }
    public static boolean isAlnum(String value)
    {
        return value != null && value.matches("^[a-z0-9A-Z]+$");
    }
    public static boolean isLetterOrChinese(String value)
    {
        return value != null && value.matches("^[a-zA-Z\u4e00-\u9fa5]+$");
    }

    public static String normalizePhone(String phoneNumber)
    {
        String intrlPrefix = "";
        if (phoneNumber.startsWith("+"))
        {
            intrlPrefix = "+";
            phoneNumber = phoneNumber.substring(0, phoneNumber.length());
        }
        // Every non-digit, including the leading plus, is removed, and the plus is then put back
        // in front. So "+86 123-4567" becomes "+861234567", and null input throws.
        String pureNumber = Pattern.compile("[^0-9]*").matcher(phoneNumber).replaceAll("");
        pureNumber = pureNumber.trim();
        phoneNumber = intrlPrefix + pureNumber;

        return phoneNumber;
    }

    public static String formatLandline(String landline)
    {
        // An area code is 010, 02 plus one digit, or 0 plus a digit from 3 to 9 and two more
        // digits, followed by 6 to 8 digits. So "01012345678" becomes "010-12345678", while
        // numbers without an area code and any other strings come back unchanged.
        if (landline.matches("^(010|02\\d|0[3-9]\\d{2})?\\d{6,8}$")) // Test if
                                                                     // it
                                                                     // starts
                                                                     // with
                                                                     // area
                                                                     // code
        {
            Pattern pattern = Pattern.compile("^(010|02\\d|0[3-9]\\d{2})\\d{6,8}$");
            Matcher matcher = pattern.matcher(landline);
            String areacode = "";
            if (matcher.find())
            {
                areacode = matcher.group(1);
            }
            if (!TextUtils.isEmpty(areacode))
                landline = areacode + "-" + landline.substring(areacode.length(), landline.length());
        }

        return landline;
    }
}
