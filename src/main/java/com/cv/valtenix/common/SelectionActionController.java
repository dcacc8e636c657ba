/*
 * Drives the multi-selection toolbar for clipboard copies or template notes. Taps arrive in
 * onClick, which checks that something is selected and then deletes, merges, shares, recolors,
 * converts copies to templates or tags templates. Each action reads the selected positions from
 * SelectionManager and uses them as indexes into copyBeans, templateBeans or both, whichever is
 * non-null, so positions must match list indices. The dialogs share the single dialog field. Each
 * completed action ends in exitSelectionMode, which clears the selection and restores the Service
 * or Activity UI. Changes are saved via ClipboardDatabase, and other lists reload on EventBus
 * messages.
 */
package com.cv.valtenix.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.valtenix.app.BusEvents;
import com.valtenix.app.DeviceUtils;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.calendarstock.ColorPickerPalette;
import com.cv.valtenix.calendarstock.ColorSwatch;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.selection.SelectionManager;
import com.cv.valtenix.service.ClipboardControllerService;
import com.cv.valtenix.views.BubblePopupView;
import com.cv.valtenix.views.TagListViewBuilder;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class SelectionActionController implements View.OnClickListener, ColorSwatch.ColorSelectionListener {

    /**
     * Type codes passed to refreshLists, which posts both refresh events whatever the value.
     */
    private static int TYPE_COPY = 1;
    private static int TYPE_TEMPLATE = 2;

    /**
     * Supplies the selected positions and drives the count label; exitSelectionMode turns its mode
     * off and clears it.
     */
    private SelectionManager selectionTracker;
    /**
     * Either a ClipboardControllerService or an AppCompatActivity. exitSelectionMode casts it to
     * decide which UI to restore.
     */
    private Context context;
    /**
     * Toolbar view holding the action buttons. It is cast to BubblePopupView when context is a
     * Service.
     */
    private View view;
    private ProgressBar progressBar;
    private ColorPickerPalette colorPicker;
    /**
     * The one dialog currently tracked. Button handlers dismiss through this field, so create()
     * must assign it before any tap. showColorPicker dismisses any showing dialog first, and
     * onColorSelected sets the field back to null.
     */
    private AlertDialog dialog;
    private int[] colors;
    /**
     * Color drawn with the checkmark in the palette. It starts at 0 and is replaced on each new
     * pick.
     */
    private int selectedColor;
    /**
     * A null list means copy actions are skipped. When it is non-null, each selected position is
     * used as an index into it.
     */
    private List<CopyBean> copyBeans;
    private List<TemplateTextBean> templateBeans;
    private RecyclerView.Adapter adapter;

    /**
     * Initialize the SelectionActionController.
     *
     * @param view The view holding the selection action buttons and the selected count.
     */
    public SelectionActionController(Context context, View view,
                                     SelectionManager selectionTracker,
                                     List<CopyBean> copyBeans,
                                     List<TemplateTextBean> templateBeans,
                                     RecyclerView.Adapter adapter) {
        this.context = context;
        this.selectionTracker = selectionTracker;
        this.view = view;
        this.copyBeans = copyBeans;
        this.templateBeans = templateBeans;
        this.adapter = adapter;
        // Every action button, back included, is routed to onClick. The count label is then handed
        // to selectionTracker and refreshed at once, so it shows the current number selected.
        view.findViewById(R.id.back_from_selection).setOnClickListener(this);
        view.findViewById(R.id.selected_delete).setOnClickListener(this);
        view.findViewById(R.id.selected_share).setOnClickListener(this);
        view.findViewById(R.id.selected_multi_fun).setOnClickListener(this);
        view.findViewById(R.id.selected_set_color).setOnClickListener(this);
        view.findViewById(R.id.selected_merge).setOnClickListener(this);
        selectionTracker.setCountView((TextView) view.findViewById(R.id.selected_count));
        selectionTracker.updateCount();
    }


    /**
     * Joins the selected items in ascending position order, each followed by "<br>". For example,
     * positions 0 and 2 holding "a" and "c" give "a<br>c<br>". The text goes into a new CopyBean
     * of item type 2 that is never saved; it is only handed to AppUtils.shareItem.
     */
    private void shareSelected(Context context) {
        SparseBooleanArray selectedPositions = selectionTracker.getSelectedPositions();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (selectedPositions.valueAt(i)) {
                if (hasCopyBeans()) {
                    stringBuilder.append(copyBeans.get(selectedPositions.keyAt(i)).getCopyText()).append("<br>");
                }
                if (hasTemplateBeans()) {
                    stringBuilder.append(templateBeans.get(selectedPositions.keyAt(i)).getTemplateText()).append("<br>");
                }
            }
        }
        CopyBean copyBean = new CopyBean();
        copyBean.setCopyText(stringBuilder.toString());
        copyBean.setCopyItemType(2);
        // The text is already built, so the selection can be cleared before the share runs.
        // Clearing it earlier would leave nothing to read.
        exitSelectionMode();
        AppUtils.shareItem(context, copyBean, true);
    }

    /**
     * Ignores both arguments. It always posts the notes and clipboard refresh events, each with
     * the existing-criteria variant, so both lists reload.
     */
    private void refreshLists(Context context, int type) {
        // Refresh Notes
        EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_NOTES_EXISTING_CRITERIA));
        // Refresh clipboard
        EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_CLIPBOARD_EXISTING_CRITERIA));
    }

    /**
     * For every tag on templateTextBean and every selected position, links that tag to the
     * selected template's id. For example, 2 tags and 3 selected templates make 6 addTagToTemplate
     * calls. With no tag list nothing is linked, but selection still exits, lists refresh and the
     * success snackbar shows.
     */
    private void addTagsToSelected(Context context, TemplateTextBean templateTextBean) {
        SparseBooleanArray selectedPositions = selectionTracker.getSelectedPositions();
        if (templateTextBean.getTagBeanList() != null) {
            for (TagBean tagBean : templateTextBean.getTagBeanList()) {
                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (selectedPositions.valueAt(i)) {
                        // Only templateBeans is indexed here. onClick reaches this path through
                        // showTagChooser only when hasTemplateBeans is true.
                        ClipboardDatabase.getInstance().addTagToTemplate(templateBeans.get(selectedPositions.keyAt(i)).getId(), tagBean.getTagId());
                    }
                }
            }
        }
        exitSelectionMode();
        refreshLists(context, TYPE_TEMPLATE);
        AppUtils.showSnackbar(context, context.getString(R.string.notes_addedd_sucess));
    }

    /**
     * Walks positions from highest to lowest, so the merged text lists items in descending
     * position order. For example, copies "a" at 1 and "b" at 3 give "b<br>a<br>". Empty texts add
     * no separator. For templates, the headers are also joined, one per line. The originals are
     * left untouched here.
     */
    private void mergeSelected(SparseBooleanArray selectedPositions) {
        StringBuilder txtheaderStringBuilder = new StringBuilder();
        StringBuilder txtStringBuilder = new StringBuilder();
        for (int i = selectedPositions.size() - 1; i >= 0; i--) {
            if (selectedPositions.valueAt(i)) {
                if (hasCopyBeans()) {
                    txtStringBuilder.append(copyBeans.get(selectedPositions.keyAt(i)).getCopyText());
                    if (!TextUtils.isEmpty(copyBeans.get(selectedPositions.keyAt(i)).getCopyText())) {
                        txtStringBuilder.append("<br>");
                    }
                }
                if (hasTemplateBeans()) {
                    txtStringBuilder.append(templateBeans.get(selectedPositions.keyAt(i)).getTemplateText());
                    if (!TextUtils.isEmpty(templateBeans.get(selectedPositions.keyAt(i)).getTemplateText())) {
                        txtStringBuilder.append("<br>");
                    }
                    txtheaderStringBuilder.append(templateBeans.get(selectedPositions.keyAt(i)).getTemplateTextHeader()).append("\n");
                }
            }
        }
        // When nothing was gathered, nothing is saved. Otherwise a new copy and/or a new template,
        // each of type 2, is stored.
        if (txtStringBuilder.length() == 0 && txtheaderStringBuilder.length() == 0) {
            return;
        }
        if (hasCopyBeans()) {
            CopyBean copyBean = new CopyBean();
            copyBean.setCopyText(txtStringBuilder.toString());
            copyBean.setCopyItemType(2);
            ClipboardDatabase.getInstance().insertCopy(copyBean);
        }
        if (hasTemplateBeans()) {
            TemplateTextBean textBean = new TemplateTextBean();
            textBean.setTemplateText(txtStringBuilder.toString());
            textBean.setTemplateTextHeader(txtheaderStringBuilder.toString());
            textBean.setTemplateTextType(2);
            ClipboardDatabase.getInstance().saveTemplate(textBean);
        }
    }

    /**
     * Soft-deletes the item at list index i in the database and removes it from the in-memory
     * list, for each list that is set. Callers go from the highest index down because List.remove
     * shifts later elements. With positions 2 and 5 selected, removing 2 first would move the old
     * item 5 to index 4, and removeItem(5) would then drop the wrong item.
     */
    private void removeItem(int i) {
        if (hasCopyBeans()) {
            ClipboardDatabase.getInstance().softDeleteCopy(copyBeans.get(i));
            copyBeans.remove(i);
        }
        if (hasTemplateBeans()) {
            ClipboardDatabase.getInstance().softDeleteTemplate(templateBeans.get(i));
            templateBeans.remove(i);
        }
    }

    /**
     * Saves one new template per selected copy, in ascending order. Each template takes the copy's
     * text, color and item type, with an empty header, and the copies stay in place. Lists refresh
     * after all saves, then selection exits and a snackbar confirms.
     */
    private void convertToTemplates(Context context) {
        SparseBooleanArray selectedPositions = selectionTracker.getSelectedPositions();
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (selectedPositions.valueAt(i)) {
                // copyBeans is indexed directly here; onClick calls this only when hasCopyBeans is
                // true.
                CopyBean copyBean = copyBeans.get(selectedPositions.keyAt(i));
                TemplateTextBean templateTextBean = new TemplateTextBean();
                templateTextBean.setTemplateTextHeader("");
                templateTextBean.setTemplateText(copyBean.getCopyText());
                templateTextBean.setColor(copyBean.getColor());
                templateTextBean.setTemplateTextType(copyBean.getCopyItemType());
                ClipboardDatabase.getInstance().saveTemplate(templateTextBean);
            }
        }
        refreshLists(context, TYPE_TEMPLATE);
        exitSelectionMode();
        AppUtils.showSnackbar(context, context.getString(R.string.clip_saved_success_msg));
    }

    /**
     * Both branches turn selection mode off and clear the selected set; they differ only in which
     * UI comes back. For a Service, the popup's main header is shown and paging is re-enabled on
     * the service's action window. For an Activity, the selection animator returns to child 0,
     * pager paging is re-enabled and the support action bar is shown again.
     */
    private void exitSelectionMode() {
        if (context instanceof Service) {
            selectionTracker.setSelectionMode(false);
            selectionTracker.clearSelection(null);
            ((BubblePopupView) view).showMainHeader();
            ((ClipboardControllerService) context).getActionWindow().setPagingEnabled(true);
        } else {
            selectionTracker.setSelectionMode(false);
            selectionTracker.clearSelection(null);
            ((ViewAnimator) view.findViewById(R.id.selection_view_animator)).setDisplayedChild(0);
            // The pager is looked up in the activity layout, and the cast runs only if it is
            // present.
            if (((Activity) context).findViewById(R.id.pager) != null) {
                ((CustomViewPager) ((Activity) context).findViewById(R.id.pager)).setPagingEnabled(true);
            }
            ((AppCompatActivity) context).getSupportActionBar().show();
        }
    }

    /**
     * Asks before deleting. The dialog is not cancelable, so it closes only through its buttons.
     * On Delete, each selected position is soft-deleted from highest to lowest, as removeItem
     * requires, and then selection mode exits.
     */
    private void confirmDelete(Context context) {
        // Confirmation popup
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name_Note);
        builder.setCancelable(false);
        builder.setMessage(R.string.confirm_delete);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
                // The selection is read when Delete is tapped, not when the dialog is built.
                SparseBooleanArray selectedPositions = selectionTracker.getSelectedPositions();
                for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                    if (selectedPositions.valueAt(i)) {
                        removeItem(selectedPositions.keyAt(i));
                    }
                }
                exitSelectionMode();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        AppUtils.setDialogOverlayType(context, dialog);
        // After create() and before show(), the overlay type is applied and the window is sized to
        // the full screen size from AppUtils.getScreenSize.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        Point size = AppUtils.getScreenSize(context);
        lp.width = size.x;
        lp.height = size.y;
        dialog.getWindow().setAttributes(lp);
        // If show() throws SecurityException, AppUtils.showDrawOverAppsError is called instead and
        // nothing is deleted.
        try {
            dialog.show();
        } catch (SecurityException exception) {
            AppUtils.showDrawOverAppsError(context);
        }
    }

    /**
     * Opens an editable tag list bound to a new TemplateTextBean whose id is set to -1. When the
     * dialog closes, addTagsToSelected adds whatever tags that bean holds to every selected
     * template. Both the title's close icon and the Close button do this, so every way out applies
     * the tags.
     */
    private void showTagChooser(Context context) {
        TemplateTextBean templateTextBean = new TemplateTextBean();
        templateTextBean.setId(-1L);
        TagListViewBuilder tagListViewBuilder = new TagListViewBuilder();
        tagListViewBuilder.setEditable(true);
        View tagsView = tagListViewBuilder.createView(context, templateTextBean);
        Point size = AppUtils.getScreenSize(context);
        // Minimum size is the full screen width and half its height. For example, a 1080x1920
        // screen gives 1080 wide and 960 tall.
        tagsView.setMinimumHeight(size.y / 2);
        tagsView.setMinimumWidth(size.x);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        LayoutInflater factory = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // This local view shadows the field of the same name. It serves only as the dialog's
        // custom title.
        LinearLayout view = (LinearLayout) factory.inflate(R.layout.tag_window_custom_title, null);
        MaterialDesignIconsTextView materialDesignIconsTextView = (MaterialDesignIconsTextView) view.findViewById(R.id.cose_window);
        materialDesignIconsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title handler dismisses through the field, which holds this dialog once
                // create() below has run.
                if (dialog != null) {
                    dialog.dismiss();
                }
                addTagsToSelected(context, templateTextBean);
            }
        });
        builder.setCustomTitle(view);
        builder.setView(tagsView);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                addTagsToSelected(context, templateTextBean);
            }
        });
        dialog = builder.create();
        // MATCH_PARENT is set first, then overwritten by the screen-size attributes built below.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.setDialogOverlayType(context, dialog);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = size.x;
        lp.height = size.y;
        dialog.getWindow().setAttributes(lp);
        try {
            dialog.show();
        } catch (SecurityException exception) {
            AppUtils.showDrawOverAppsError(context);
        }
    }

    private boolean hasCopyBeans() {
        return copyBeans != null;
    }


    /**
     * Offers three choices: merge and delete the originals, merge only, or cancel.
     * selectedPositions is read when the dialog is built and reused by both merge handlers.
     */
    private void confirmMerge(Context context) {
        final SparseBooleanArray selectedPositions = selectionTracker.getSelectedPositions();
        // Confirmation popup
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.merge);
        builder.setCancelable(false);
        builder.setMessage(context.getString(R.string.merge_confirm1)
                + "\n\n"
                + context.getString(R.string.merge_confirm2)
                + "\n"
                + context.getString(R.string.merge_confirm3));
        builder.setPositiveButton(R.string.merge_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Merging must come first, because mergeSelected reads items by index and the
                // removals below shift or drop them.
                mergeSelected(selectedPositions);
                for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                    if (selectedPositions.valueAt(i)) {
                        removeItem(selectedPositions.keyAt(i));
                    }
                }
                dialog.dismiss();
                exitSelectionMode();
                if (hasCopyBeans()) {
                    refreshLists(context, TYPE_COPY);
                }
                if (hasTemplateBeans()) {
                    refreshLists(context, TYPE_TEMPLATE);
                }
            }
        });
        // Keeps the originals; only the new merged item is added.
        builder.setNegativeButton(R.string.merge, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                mergeSelected(selectedPositions);
                dialog.dismiss();
                exitSelectionMode();
                if (hasCopyBeans()) {
                    refreshLists(context, TYPE_COPY);
                }
                if (hasTemplateBeans()) {
                    refreshLists(context, TYPE_TEMPLATE);
                }
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        AppUtils.setDialogOverlayType(context, dialog);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        Point size = AppUtils.getScreenSize(context);
        lp.width = size.x;
        lp.height = size.y;
        dialog.getWindow().setAttributes(lp);
        try {
            dialog.show();
        } catch (SecurityException exception) {
            AppUtils.showDrawOverAppsError(context);
        }
    }

    private boolean hasTemplateBeans() {
        return templateBeans != null;
    }

    /**
     * Replaces any showing dialog with a color palette dialog. Colors come from
     * DeviceUtils.CardColors, and selectedColor gets the checkmark. The palette is handed this
     * controller as its ColorSwatch.ColorSelectionListener, so a picked swatch reaches
     * onColorSelected, while OK and Close only dismiss.
     */
    private void showColorPicker() {

        // remove previous dialog
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        colors = DeviceUtils.CardColors.getCardViewColors(context);
        View view = LayoutInflater.from(context).inflate(R.layout.calendar_color_picker_dialog, null);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        colorPicker = (ColorPickerPalette) view.findViewById(R.id.color_picker);
        colorPicker.configure(DeviceUtils.isTablet(context) ? 1 : 2, 4, this);
        // The colors are already in hand, so the progress bar is hidden at once and the palette is
        // shown.
        progressBar.setVisibility(View.GONE);
        colorPicker.setColors(colors, selectedColor);
        colorPicker.setVisibility(View.VISIBLE);
        // Create an AlertDialog with the color picker in it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_color);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });

        dialog = builder.create();
        AppUtils.setDialogOverlayType(context, dialog);
        try {
            dialog.show();
        } catch (SecurityException exception) {
            AppUtils.showDrawOverAppsError(context);
        }
    }

    /**
     * Sets the picked color on every selected item and saves each one, for each list that is set,
     * then exits selection mode. Afterwards the dialog, palette, colors and progress bar fields
     * are set to null, so the next showColorPicker builds them fresh.
     */
    @Override
    public void onColorSelected(int color) {
        final SparseBooleanArray selectedPositions = selectionTracker.getSelectedPositions();
        for (int i = selectedPositions.size() - 1; i >= 0; i--) {
            if (selectedPositions.valueAt(i)) {
                if (hasCopyBeans()) {
                    copyBeans.get(selectedPositions.keyAt(i)).setColor(color);
                    ClipboardDatabase.getInstance().saveCopy(copyBeans.get(selectedPositions.keyAt(i)));
                }
                if (hasTemplateBeans()) {
                    templateBeans.get(selectedPositions.keyAt(i)).setColor(color);
                    ClipboardDatabase.getInstance().saveTemplateItem(templateBeans.get(selectedPositions.keyAt(i)));
                }
            }
        }
        exitSelectionMode();
        if (color != selectedColor) {
            selectedColor = color;
            // Redraw palette to show checkmark on newly selected color before dismissing.
            colorPicker.setColors(colors, selectedColor);
        }
        // This is the palette dialog stored by showColorPicker.
        dialog.dismiss();
        colors = null;
        dialog = null;
        colorPicker = null;
        progressBar = null;
    }


    @Override
    public void onClick(View v) {
        // Every button except back needs at least one selected item. Otherwise a snackbar asks for
        // a selection and no action runs.
        if (selectionTracker.getSelectedPositionList().size() == 0 && v.getId() != R.id.back_from_selection) {
            AppUtils.showSnackbar(context, context.getString(R.string.select_one_item));
            return;
        }
        switch (v.getId()) {
            // For the copy list, the selected copies become templates; for the template list, the
            // tag chooser opens. If both lists are set, both happen.
            case R.id.selected_multi_fun:
                if (hasCopyBeans()) {
                    convertToTemplates(context);
                }
                if (hasTemplateBeans()) {
                    showTagChooser(context);
                }
                break;
            case R.id.selected_delete:
                confirmDelete(context);
                break;
            case R.id.selected_merge:
                confirmMerge(context);
                break;
            case R.id.selected_share:
                shareSelected(context);
                break;
            case R.id.selected_set_color:
                showColorPicker();
                break;
            case R.id.back_from_selection:
                exitSelectionMode();
                break;
        }
    }


}
