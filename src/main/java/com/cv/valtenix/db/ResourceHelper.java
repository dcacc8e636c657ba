/*
 * Resolves string and color resources through the application singleton, so callers need no
 * Context of their own; it works only after SMCApp.onCreate has set that instance.
 */
package com.cv.valtenix.db;

import android.support.v4.content.ContextCompat;

public class ResourceHelper {

    public static String getString(int resourceId) {
        return SMCApp.getInstance().getString(resourceId);
    }

    public static int getColor(int resourceId) {
        return ContextCompat.getColor(SMCApp.getInstance().getBaseContext(), resourceId);
    }
}
