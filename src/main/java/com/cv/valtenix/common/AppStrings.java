/*
 * Looks up a string resource by ID through the SMCApp singleton instance.
 */
package com.cv.valtenix.common;

import com.cv.valtenix.db.SMCApp;

public class AppStrings {

    public static String getString(int resId) {
        return SMCApp.getInstance().getString(resId);
    }
}
