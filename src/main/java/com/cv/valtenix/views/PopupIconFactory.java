/*
 * Makes white icon-font drawables for popups, sized and padded from the popup icon dimension
 * resources and bound to the SMCApp instance, so callers pass no Context.
 */
package com.cv.valtenix.views;

import android.graphics.Color;

import com.valtenix.app.R;
import com.cv.valtenix.db.SMCApp;

public class PopupIconFactory {

    public static com.mikepenz.iconics.IconicsDrawable createPopupIcon(com.mikepenz.iconics.typeface.IIcon icon) {
        return new com.mikepenz.iconics.IconicsDrawable(SMCApp.getInstance())
                .icon(icon)
                .color(Color.WHITE)
                .paddingRes(R.dimen.iconic_popup_icon_padding)
                .sizeRes(R.dimen.iconic_popup_icon_size);
    }

}
