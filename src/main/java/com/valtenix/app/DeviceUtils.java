/*
 * Answers two questions for the colour pickers: whether the screen is large enough for large
 * swatches, and which colours a card may take, parsed from a string-array resource.
 */
package com.valtenix.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

/**
 * Device facts and the colour palettes of the swatch pickers.
 */
public class DeviceUtils {

    /** True on a large or extra large screen (the colour pickers then use large swatches). */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits; SMALL is 1, NORMAL 2, LARGE 3 and XLARGE 4, so 3 or 4
        // counts as a tablet and an undefined size (0) does not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static class CardColors {

        /** The colours a clip or note card can take: the `card_view_color` array, parsed. */
        public static int[] getCardViewColors(Context context) {
            String[] colorStrings = context.getResources().getStringArray(R.array.card_view_color);
            int[] colors = new int[colorStrings.length];
            for (int i = 0; i < colorStrings.length; i++) {
                // Color.parseColor throws IllegalArgumentException on an entry it cannot parse, so
                // one bad entry fails the whole call; array order is the returned order.
                colors[i] = Color.parseColor(colorStrings[i]);
            }
            return colors;
        }

        /**
         * The colours offered by the picker named by key. The settings picker ("setting", the
         * bubble colour) offers the card colours; so does any other key.
         */
        public static int[] getColorChoices(Context context, String key) {
            // key is not read; every picker gets the same array, rebuilt from resources on each
            // call.
            return getCardViewColors(context);
        }
    }
}
