/*
 * Supplies the palette array and random colour codes from one shared Random.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import java.util.Random;

/**
 * Colours of the habit target pie chart: the palette in order, then random ones past its end.
 */
public class HabitConst {
    public static final String[] pieChartColors = {"#FF7F50", "#87CEFA", "#9ACD32", "#FFD700", "#BA55D3"};

    private static final Random random = new Random();

    /** A random opaque colour as "#RRGGBB", which Color.parseColor reads */
    public static String getRandomColorCode() {
        // nextInt(0x1000000) yields 0 to 0xFFFFFF and %06X pads to six upper-case digits, so 255
        // gives "#0000FF".
        return String.format("#%06X", random.nextInt(0x1000000));
    }
}
