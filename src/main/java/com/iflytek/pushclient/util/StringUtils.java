/*
 * Small string helpers: an MD5 hex digest and null-tolerant emptiness and equality checks.
 */
package com.iflytek.pushclient.util;

import java.security.MessageDigest;

public class StringUtils {

    public static final String md5(String s) {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding; any exception returns an empty string.
            byte[] btInput = s.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得摘要
            byte[] md = mdInst.digest();
            // 把摘要转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int, so masking after the shift keeps only the high
                // nibble; byte 0xAB (-85) gives a then b, for 32 lowercase hex characters in
                // total.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 判断字符是否为空
     */
    public static boolean isEmpty(CharSequence cs) {
        return (cs == null || cs.length() == 0);
    }

    /**
     * 判断字符不为空
     */
    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isEqual(CharSequence cs1, CharSequence cs2) {
        if (cs1 == null) {
            return cs2 == null;
        }
        return cs1.equals(cs2);
    }

    public static boolean equalsIgnoreCase(CharSequence cs1, CharSequence cs2) {
        if (cs1 == null || cs2 == null) {
            return cs1 == cs2;
        }
        // Uses the longer length, so sequences of different length never match: abc against ABC is
        // true, ab against abc is false.
        return RegionMatcher.regionMatches2(cs1, true, 0, cs2, 0,
                Math.max(cs1.length(), cs2.length()));
    }
}
