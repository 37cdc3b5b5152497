/*
 * Maps localized habit and label names to icon resources through pairs of parallel arrays.
 * getIconRes walks nameResIds and getLabelIconRes walks labelResIds. Each compares every resource
 * string in the current locale with the given text and returns the icon at the same index, or a
 * fixed fallback icon when nothing matches. The arrays in each pair must keep the same length and
 * order.
 */
package com.obdalor.cn.UI.Habit;

import android.content.Context;

public class HabitResources {
    /**
     * nameResIds[i] pairs with iconResIds[i], and both hold nine entries.
     */
    static int[] nameResIds = new int[]{2131755456, 2131755455, 2131755443, 2131755450, 2131755445, 2131755458, 2131755457, 2131755446, 2131755447};
    static int[] iconResIds = new int[]{2131231038, 2131231030, 2131231003, 2131231015, 2131231009, 2131231040, 2131231039, 2131231010, 2131231011};
    /**
     * labelResIds[i] pairs with labelIconResIds[i], and both hold eight entries. OptionAdapter
     * uses labelResIds as its option list.
     */
    static int[] labelResIds = new int[]{2131755788, 2131755794, 2131755795, 2131755791, 2131755786, 2131755787, 2131755793, 2131755792};
    static int[] labelIconResIds = new int[]{2131231023, 2131231027, 2131231028, 2131231024, 2131231020, 2131231021, 2131231026, 2131231025};
    public static String[] colorPalette = new String[]{"#fc709b", "#ffd931", "#7ed71d", "#b78bf1", "#5dc6a2", "#ffbdd4", "#f6ff43", "#7bcdbe", "#378cff", "#fff969", "#86c17d", "#ff9937", "#00a5b9", "#ef6d91", "#fee4dd", "#f9b57c", "#73a04d", "#d5b3e9", "#fdf9c7", "#f06358", "#ff9e8d", "#3aa29e", "#b6d0ba", "#da2a5d", "#e6a2a8", "#028095", "#f5644e", "#861555", "#99a89a", "#eb343b", "#5978b1", "#e57217", "#6d911c", "#c5c1a2", "#2d4c58", "#7f9546", "#bdbace", "#83705b", "#bd3331", "#25428f", "#8a7f4a", "#3f022d", "#747b99", "#c20607", "#6a8629", "#1f1958", "#793f69", "#23408d", "#513d2d", "#211381", "#0c5663"};

    public HabitResources() {
    }

    public static int getIconRes(Context context, String name) {
        for(int i = 0; i < nameResIds.length; ++i) {
            // Matching is exact and case-sensitive against the current locale's string. A null
            // name never matches and gets the fallback.
            if(context.getString(nameResIds[i]).equals(name)) {
                return iconResIds[i];
            }
        }

        return 2131231007;
    }

    public static int getLabelIconRes(Context context, String label) {
        for(int i = 0; i < labelResIds.length; ++i) {
            if(context.getString(labelResIds[i]).equals(label)) {
                return labelIconResIds[i];
            }
        }

        return 2131231022;
    }
}
