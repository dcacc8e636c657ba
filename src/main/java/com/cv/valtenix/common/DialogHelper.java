/*
 * Shows two dialogs and keeps the most recent one in a shared field, so that click handlers can
 * close it. The sort dialog highlights the option stored under SORT_BY. When an option is tapped,
 * it saves the new number, dismisses the dialog and posts note and clipboard list refresh events
 * on the EventBus. The row action dialog places a RowActionBarView view under a custom title that
 * has a close button. Both dialogs get their window set up by AppUtils before show, and a
 * SecurityException from show is caught.
 */
package com.cv.valtenix.common;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.font.RobotoTextView;
import com.cv.valtenix.views.RowActionBarView;

import org.greenrobot.eventbus.EventBus;

public class DialogHelper {

    /**
     * Each show method overwrites this field, so every listener dismisses whichever dialog this
     * helper showed last.
     */
    private AlertDialog dialog;

    public DialogHelper() {

    }

    public void showSortDialog(final Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent; builder.setView attaches it to the dialog later.
        LinearLayout sortDialogView = (LinearLayout) inflater.inflate
                (R.layout.sorting_selection_layout, null);

        //Icons
        MaterialDesignIconsTextView recentIcon = (MaterialDesignIconsTextView) sortDialogView.findViewById(R.id.recent_icon);
        // The icons are only used to highlight the current sort option.
        MaterialDesignIconsTextView createdIcon = (MaterialDesignIconsTextView) sortDialogView.findViewById(R.id.created_icon);
        MaterialDesignIconsTextView titleIcon = (MaterialDesignIconsTextView) sortDialogView.findViewById(R.id.title_icon);
        MaterialDesignIconsTextView contentIcon = (MaterialDesignIconsTextView) sortDialogView.findViewById(R.id.content_icon);
        MaterialDesignIconsTextView colorIcon = (MaterialDesignIconsTextView) sortDialogView.findViewById(R.id.color_icon);
        MaterialDesignIconsTextView customIcon = (MaterialDesignIconsTextView) sortDialogView.findViewById(R.id.custom_icon);
        //Titles
        RobotoTextView recentTitle = (RobotoTextView) sortDialogView.findViewById(R.id.recent_title);
        RobotoTextView createdTitle = (RobotoTextView) sortDialogView.findViewById(R.id.created_title);
        RobotoTextView titleTitle = (RobotoTextView) sortDialogView.findViewById(R.id.title_title);
        RobotoTextView contentTitle = (RobotoTextView) sortDialogView.findViewById(R.id.content_title);
        RobotoTextView colorTitle = (RobotoTextView) sortDialogView.findViewById(R.id.color_title);
        RobotoTextView customTitle = (RobotoTextView) sortDialogView.findViewById(R.id.custom_title);

        // One listener serves all six titles and tells them apart by view id. Codes 1 to 6 map to
        // recent, created, title, content, color and custom, and the highlight switch below uses
        // the same numbers. An unknown id leaves SORT_BY unchanged but still dismisses the dialog
        // and refreshes.
        View.OnClickListener sortListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case (R.id.recent_title):
                        AppUtils.getPreferences().putInt("SORT_BY", 1);
                        break;
                    case (R.id.created_title):
                        AppUtils.getPreferences().putInt("SORT_BY", 2);
                        break;
                    case (R.id.title_title):
                        AppUtils.getPreferences().putInt("SORT_BY", 3);
                        break;
                    case (R.id.content_title):
                        AppUtils.getPreferences().putInt("SORT_BY", 4);
                        break;
                    case (R.id.color_title):
                        AppUtils.getPreferences().putInt("SORT_BY", 5);
                        break;
                    case (R.id.custom_title):
                        AppUtils.getPreferences().putInt("SORT_BY", 6);
                        break;
                    default:
                        break;
                }
                // The dialog field is assigned after this listener is created but before show, so
                // by the time a user can tap it normally holds this dialog.
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Both refresh messages are posted on every tap, even when the chosen sort value
                // has not changed.
                EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_NOTES_EXISTING_CRITERIA));
                EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_CLIPBOARD_EXISTING_CRITERIA));
            }
        };

        recentTitle.setOnClickListener(sortListener);
        createdTitle.setOnClickListener(sortListener);
        titleTitle.setOnClickListener(sortListener);
        contentTitle.setOnClickListener(sortListener);
        colorTitle.setOnClickListener(sortListener);
        customTitle.setOnClickListener(sortListener);

        //Highlight current sort order color
        switch (AppUtils.getPreferences().getInt("SORT_BY")) {
            case 1:
                recentTitle.setTextColor(ContextCompat.getColor(context,R.color.material_teal_800));
                recentIcon.setTextColor(ContextCompat.getColor(context, R.color.material_teal_800));
                break;
            case 2:
                createdTitle.setTextColor(ContextCompat.getColor(context,R.color.material_teal_800));
                createdIcon.setTextColor(ContextCompat.getColor(context, R.color.material_teal_800));
                break;
            case 3:
                titleTitle.setTextColor(ContextCompat.getColor(context,R.color.material_teal_800));
                titleIcon.setTextColor(ContextCompat.getColor(context, R.color.material_teal_800));
                break;
            case 4:
                contentTitle.setTextColor(ContextCompat.getColor(context,R.color.material_teal_800));
                contentIcon.setTextColor(ContextCompat.getColor(context, R.color.material_teal_800));
                break;
            case 5:
                colorTitle.setTextColor(ContextCompat.getColor(context,R.color.material_teal_800));
                colorIcon.setTextColor(ContextCompat.getColor(context, R.color.material_teal_800));
                break;
            case 6:
                customTitle.setTextColor(ContextCompat.getColor(context,R.color.material_teal_800));
                customIcon.setTextColor(ContextCompat.getColor(context, R.color.material_teal_800));
                break;
            // Any stored value outside 1 to 6 highlights the created option, the same one as code
            // 2.
            default:
                createdTitle.setTextColor(ContextCompat.getColor(context,R.color.material_teal_800));
                createdIcon.setTextColor(ContextCompat.getColor(context, R.color.material_teal_800));
                break;
        }

        //Dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.sort_by);
        builder.setView(sortDialogView);

        // The dialog must be stored before show so that the sort listener can dismiss it.
        dialog = builder.create();

        // The window is prepared before show. If show throws SecurityException, AppUtils reports
        // the draw-over-apps error instead of crashing.
        AppUtils.setDialogOverlayType(context, dialog);
        // Tapping outside this dialog cancels it without changing SORT_BY.
        dialog.setCanceledOnTouchOutside(true);

        try {
            dialog.show();
        } catch (SecurityException e) {
            AppUtils.showDrawOverAppsError(context);
        }
    }

    /**
     * dataObject is handed to RowActionBarView, which builds the dialog body. The close button is
     * the only dismiss path added here.
     */
    public void showRowActionSettings(final Context context, Object dataObject) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        RowActionBarView rowActionBarView = new RowActionBarView(context, dataObject);
        View dialogView = rowActionBarView.createView(context);


        //Window title
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout titleView = (LinearLayout) inflater.inflate
                (R.layout.tag_window_custom_title, null);
        TextView winTitle = (TextView) titleView.findViewById(R.id.window_header_title);
        winTitle.setText(R.string.action_view_settings);
        MaterialDesignIconsTextView closeBtn = (MaterialDesignIconsTextView) titleView.findViewById(R.id.cose_window);
        // The close button reads the field when clicked, so it closes the dialog most recently
        // shown through this helper.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The custom title view replaces the standard title bar, which is why no setTitle call is
        // made.
        builder.setCustomTitle(titleView);

        builder.setView(dialogView);

        dialog = builder.create();

        AppUtils.setDialogOverlayType(context, dialog);

        try {
            dialog.show();
        } catch (SecurityException e) {
            AppUtils.showDrawOverAppsError(context);
        }
    }
}
