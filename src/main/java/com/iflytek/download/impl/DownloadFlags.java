/*
 * Bit masks and tests for a download's flags int. Bits 32 and 64, covered by the 0x60 mask, mark
 * visibility, and a separate mask selects the kind bits. The kind tests compare the whole masked
 * value, so kinds are exclusive values rather than independent bits.
 */
package com.iflytek.download.impl;

/**
 * Constants and helpers for download flags
 */
public class DownloadFlags {

    public static final int FLAG_VISIBLITY_MASK = 0x60;
    public static final int FLAG_IS_VISIBLE = 32;

    public static final int FLAG_IS_HIDDEN = 64;

    /**
     * The flags below define the kinds of downloads for classifying
     */
    public static final int FLAG_KIND_MASK = 0xf40000;
    public static final int FLAG_KIND_ONE = 0x40000;
    public static final int FLAG_KIND_TWO = 0x100000;
    public static final int FLAG_KIND_THREE = 0x240000;

    /**
     * Requires bit 32 set and bit 64 clear; for example, flags 0x60 have both bits and give false.
     */
    public static boolean isVisibleOnly(int flags) {
        return isVisible(flags) && !isHidden(flags);
    }

    public static boolean isKindOne(int flags) {
        return extractKindBits(flags) == FLAG_KIND_ONE;
    }

    public static boolean isKindTwo(int flags) {
        return extractKindBits(flags) == FLAG_KIND_TWO;
    }

    /**
     * Kind three, 0x240000, contains kind one's 0x40000 bit, but because the tests compare for
     * equality, isKindOne is false for it.
     */
    public static boolean isKindThree(int flags) {
        return extractKindBits(flags) == FLAG_KIND_THREE;
    }

    public static boolean isVisible(int flags) {
        return (flags & FLAG_IS_VISIBLE) == FLAG_IS_VISIBLE;
    }

    public static boolean isHidden(int flags) {
        return (flags & FLAG_IS_HIDDEN) == FLAG_IS_HIDDEN;
    }

    public static int extractKindBits(int flags) {
        return flags & FLAG_KIND_MASK;
    }
}
