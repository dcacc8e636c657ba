package com.cv.valtenix.views;

import android.graphics.Color;

import com.valtenix.app.R;
import com.cv.valtenix.db.SMCApp;

public class PopupIconFactory {

    /**
     * Each call builds a new object. Nothing is cached or shared between calls.
     */
    public static com.mikepenz.iconics.b_2 createPopupIcon(com.mikepenz.iconics.c.a_2 icon) {
        return new com.mikepenz.iconics.b_2(SMCApp.getInstance())
                .a(icon)
                .a(Color.WHITE)
                .e(R.dimen.iconic_popup_icon_padding)
                .h(R.dimen.iconic_popup_icon_size);
    }

}
