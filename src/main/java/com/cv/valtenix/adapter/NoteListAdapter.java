/*
 * Shows a list of notes as cards, each with a header, a body, tags, an optional creation date, a
 * colour and a row of action buttons, and it runs inside either an Activity or a
 * ClipboardControllerService window, branching on the context's type wherever the two hosts
 * differ. Notes come from ClipboardDatabase into the shared notes list, are bound in
 * onBindViewHolder, and are changed by calls such as updateNote, removeNote, moveToTrash and the
 * drag callbacks. Clicks go through NoteViewHolder.onClick to openNote, showMoreOptions or
 * handleAction, and handleAction sends each action to the colour picker, the soft delete with
 * undo, the row-action settings dialog or AppUtils.performAction. The selectionManager,
 * selectedPosition and the layout values computed by applySettings are state shared between the
 * adapter and its holders. applySettings must run before holders are created, because holder
 * constructors read its results.
 */
package com.cv.valtenix.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.valtenix.app.DeviceUtils;
import com.valtenix.app.R;
import com.cv.valtenix.calendarstock.ColorPickerPalette;
import com.cv.valtenix.calendarstock.ColorSwatch;
import com.cv.valtenix.common.CustomViewPager;
import com.cv.valtenix.common.DialogHelper;
import com.cv.valtenix.common.ItemMoveListener;
import com.cv.valtenix.common.ItemTouchViewHolder;
import com.cv.valtenix.common.SelectionActionController;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.font.RobotoTextView;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.model.RowActionModel;
import com.cv.valtenix.model.SearchCriteriaBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.selection.SelectableViewHolder;
import com.cv.valtenix.selection.SelectionManager;
import com.cv.valtenix.service.ClipboardControllerService;
import com.cv.valtenix.views.AddedTemplateListView;
import com.cv.valtenix.views.BubblePopupView;
import com.cv.valtenix.views.EditViewActivity;
import com.cv.valtenix.views.RowActionBarView;
import com.cv.valtenix.views.TextItemEditView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Also serves as the item-click listener of the overflow popup and as the listener for
 * drag-to-reorder moves.
 */
public class NoteListAdapter extends RecyclerView.Adapter implements AdapterView.OnItemClickListener, ItemMoveListener {

    /**
     * When its search text is non-empty, bodies and headers are rendered with the matches
     * highlighted. It is also the query that reloadNotes runs.
     */
    public SearchCriteriaBean searchCriteria;
    /**
     * Adapter position of the note last opened from a card click, or -1 for none.
     * reloadSelectedNote and onReturnFromEdit read it and always reset it to -1.
     */
    public int selectedPosition = -1;
    AddedTemplateListView host;
    /**
     * Null means the preference has not been read yet. bindTags reads it on first use, and
     * applySettings sets it back to null so the next bind reads it again.
     */
    private Boolean showCreationDate = null;
    /**
     * Holds this adapter so that inner classes and anonymous listeners can pass it on or notify
     * it.
     */
    private NoteListAdapter self;
    /**
     * Body text size in sp; the header is drawn 2 sp larger.
     */
    private int textSize = 14;
    private List<TemplateTextBean> notes;
    private LayoutInflater inflater;
    private Context context;
    private boolean isListView;
    /**
     * Limit used by the button loops: it is listActionSize in list layout and gridActionSize
     * otherwise.
     */
    private int maxActionCount;
    private int listActionSize;
    private int gridActionSize;
    /**
     * Adapter position of the row whose overflow popup is open; onItemClick applies the chosen
     * action to this row.
     */
    private int actionPosition;
    private ListPopupWindow morePopup;
    private MoreActionAdapter moreActionAdapter;
    private RowActionBarView actionProvider;
    /**
     * Actions in display order. The first enabled ones become visible buttons, and those after the
     * last button go into the overflow popup.
     */
    private ArrayList<RowActionModel> rowActions;
    /**
     * The four list and grid values are applied to holders hosted in a Service; the four activity
     * values below are applied to holders in any other host.
     */
    private int listMaxLines;
    private int gridMaxLines;
    private int listMinHeight;
    private int gridMinHeight;
    private int activityListMaxLines;
    private int activityGridMaxLines;
    private int activityListMinHeight;
    private int activityGridMinHeight;
    private ProgressBar progressBar;
    private ColorPickerPalette colorPalette;
    private AlertDialog colorDialog;
    private int[] paletteColors;
    /**
     * Colour shown as selected in the palette; ColorPickListener compares each pick against it.
     */
    private int selectedColor;
    private AppSettings appSettings;
    private ArrayList<TemplateTextBean> tempNotes;
    private SelectionManager selectionManager;
    private RecyclerView recyclerView;

    /**
     * The context must be non-null, because applySettings at the end reads its resources and
     * preferences. The note list starts empty until reloadNotes or updateNote fills it.
     */
    public NoteListAdapter(Context context, AddedTemplateListView host, RecyclerView recyclerView) {
        this.context = context;
        this.host = host;
        appSettings = AppSettings.getInstance();
        notes = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        self = this;
        this.recyclerView = recyclerView;
        tempNotes = new ArrayList<>();
        selectionManager = new SelectionManager();
        applySettings();
    }

    /**
     * A body is rendered through fromHtml with highlighting when a search is active, through plain
     * fromHtml when the note's type is 2, and as plain text otherwise. Any exception is logged to
     * Crashlytics, and the view then does not get the new text.
     */
    private void setNoteText(TextView textView, TemplateTextBean textItem) {
        try {
            if (searchCriteria != null && !TextUtils.isEmpty(searchCriteria.getSearchText())) {
                textView.setText(AppUtils.fromHtml(AppUtils.highlightText(textItem.getTemplateText(), searchCriteria.getSearchText())));
            } else {
                if (textItem.getTemplateTextType() == 2) {
                    textView.setText(AppUtils.fromHtml(textItem.getTemplateText()));
                } else {
                    textView.setText(textItem.getTemplateText());
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The header view and its divider line are shown or hidden together. A null or empty header
     * hides both, and a non-empty header follows the same three text modes as the body.
     */
    private void bindHeader(final NoteViewHolder holder, TemplateTextBean textItem) {
        TextView textView = holder.headerContent;
        View lineView = holder.headerContentLine;
        if (textItem.getTemplateTextHeader() != null && !TextUtils.isEmpty(textItem.getTemplateTextHeader())) {
            textView.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
            if (searchCriteria != null && !TextUtils.isEmpty(searchCriteria.getSearchText())) {
                textView.setText(AppUtils.fromHtml(AppUtils.highlightText(textItem.getTemplateTextHeader(), searchCriteria.getSearchText())));
            } else {
                if (textItem.getTemplateTextType() == 2) {
                    textView.setText(AppUtils.fromHtml(textItem.getTemplateTextHeader()));
                } else {
                    textView.setText(textItem.getTemplateTextHeader());
                }
            }
        } else {
            textView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
    }

    /**
     * indexOf gives the slot before removal, so undo puts the note back where it was: deleting
     * index 3 of five notes leaves four, and undo inserts at 3 again. A note that is not in the
     * list gives -1, so remove throws, and the error is logged.
     */
    private void moveToTrash(final TemplateTextBean item, final RecyclerView listView) {
        try {
            final int index = notes.indexOf(item);

            final Snackbar snackBar = Snackbar.make(listView, context.getString(R.string.note_moved_trash), Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo changes the list and the database in reverse order: reinsert,
                            // notify, scroll to the note, then restore the stored item.
                            notes.add(index, item);
                            notifyItemInserted(index);
                            listView.smoothScrollToPosition(index);
                            ClipboardDatabase.getInstance().restoreTemplateItem(item);
                        }
                    });
            snackBar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {

                }
            });

            notes.remove(index);
            // Removing the first row triggers a full rebind, while other rows get an animated
            // single-item removal.
            if (index > 0) {
                notifyItemRemoved(index);
            } else {
                notifyDataSetChanged();
            }
            // The database soft delete runs after the row has left the list, so the Snackbar's
            // undo has something to restore.
            ClipboardDatabase.getInstance().softDeleteTemplate(item);
            ((TextView) snackBar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
            snackBar.show();
        } catch (Exception e) {
            AppUtils.logError("Error While Deleting/Undoing Features");
        }
    }

    /**
     * Holders are recycled, so any tag views from an earlier note are removed before binding. The
     * stored tag string joins names with "||", which Pattern.quote makes a literal separator
     * rather than a regex alternation. The creation date is bound here as well.
     */
    private void bindTags(TemplateTextBean item, NoteViewHolder holder) {
        String joinedTag = item.getTagNameString();
        if (holder.tagContainer.getChildCount() > 0) {
            holder.tagContainer.removeAllViews();
        }
        if (!TextUtils.isEmpty(joinedTag)) {
            // split and add

            String[] tags = joinedTag.split(Pattern.quote("||"));
            View child;
            // Adds one inflated tag view per piece of the split. An empty piece, as from "a||||b",
            // still gives a tag view with empty text.
            for (String tag : tags) {
                child = inflater.inflate(R.layout.tags_textview, AppUtils.getRootView(context));
                ((TextView) child.findViewById(R.id.tag_text_view)).setText(tag);
                holder.tagContainer.addView(child);
            }
            holder.tagContainer.setVisibility(View.VISIBLE);
        } else {
            holder.tagContainer.setVisibility(View.GONE);
        }

        // The preference is read only once per applySettings cycle, not on every bind.
        if (showCreationDate == null) {
            showCreationDate = AppUtils.getPreferences().getBoolean("SHOW_CREATION_DATE");
        }

        if (showCreationDate) {
            if (TextUtils.isEmpty(item.getCreateDate())) {
                holder.cardDateText.setVisibility(View.GONE);
            } else {
                holder.cardDateText.setText(AppUtils.formatDate(item.getCreateDate()));
                holder.cardDateText.setVisibility(View.VISIBLE);
            }
        } else {
            holder.cardDateText.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while selection mode is active, so buttons cannot act on a row during
     * multi-select. The tag must be a non-null String setting name: a null throws in the switch,
     * and another type throws on the cast.
     */
    private void handleAction(Object tag, TemplateTextBean templateItem) {
        // check selection mode
        if (selectionManager.isSelectionMode()) {
            return;
        }

        switch ((String) tag) {
            case "SELECT COLOR":
                showColorPicker(templateItem);
                break;
            case "DELETE":
                moveToTrash(templateItem, recyclerView);
                break;
            case "HEADER":
                // The settings dialog gets the adapter so it can reach back to it after the row
                // actions change.
                new DialogHelper().showRowActionSettings(context, self);
                break;
            // Any other setting name is passed to AppUtils.performAction together with the note,
            // and failures are logged rather than thrown.
            default:
                try {
                    if (context == null) {
                        return;
                    }
                    AppUtils.performAction(context, (String) tag, templateItem);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                break;
        }
    }

    /**
     * The selection highlight is keyed by adapter position. A stored colour of 0 means no custom
     * colour, so the card is white.
     */
    private void bindCardStyle(NoteViewHolder holder, TemplateTextBean note) {
        if (selectionManager.isSelected(holder.getAdapterPosition())) {
            holder.selectorBg.setBackgroundResource(R.drawable.selected_bg_card_view);
        } else {
            holder.selectorBg.setBackgroundResource(0);
        }
        if (note.getColor() == 0) {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.cardView.setCardBackgroundColor(note.getColor());
        }
    }

    /**
     * Builds the palette dialog and stores the palette, dialog and colour array in fields, because
     * ColorPickListener reads them after a pick and then clears them. The palette's first
     * configure argument is 1 on tablets and 2 on other devices.
     */
    private void showColorPicker(TemplateTextBean note) {
        if (context == null) {
            return;
        }

        paletteColors = DeviceUtils.CardColors.getCardViewColors(context);

        selectedColor = note.getColor();

        final View parentView = LayoutInflater.from(context).inflate(R.layout.calendar_color_picker_dialog, AppUtils.getRootView(context));
        progressBar = (ProgressBar) parentView.findViewById(android.R.id.progress);
        colorPalette = (ColorPickerPalette) parentView.findViewById(R.id.color_picker);
        colorPalette.configure(DeviceUtils.isTablet(context) ? 1 : 2,
                4, new ColorPickListener(note));
        progressBar.setVisibility(View.GONE);
        colorPalette.setColors(paletteColors, selectedColor);
        colorPalette.setVisibility(View.VISIBLE);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_color);
        builder.setView(parentView);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        colorDialog = builder.create();
        // show can throw SecurityException, which is turned into the draw-over-apps error message
        // instead of a crash.
        AppUtils.setDialogOverlayType(context, colorDialog);
        try {
            colorDialog.show();
        } catch (SecurityException e) {
            AppUtils.showDrawOverAppsError(context);
        }
    }

    /**
     * Returns the adapter's own list, so callers that change it change the adapter's data without
     * any notify call.
     */
    public List<TemplateTextBean> getNotes() {
        return notes;
    }

    @Override
    public void onItemDismissed(int position) {

    }

    /**
     * Adjacent swaps shift the notes in between rather than exchanging the two ends. For example,
     * moving 1 to 3 in [A,B,C,D] swaps (1,2) and then (2,3), giving [A,C,D,B]. A drag ends
     * selection mode without a full rebind, and the new order is saved only in onItemClear.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(notes, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(notes, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        if (selectionManager.isSelectionMode()) {
            exitSelectionMode(false);
        }
    }

    /**
     * In a Service, the note opens as a single edit page inside the action window, the header
     * switcher is hidden, and errors are swallowed. In any other context, EditViewActivity starts
     * with the note serialized under "dataObject".
     */
    public void openNote(TemplateTextBean note) {
        if (context instanceof Service) {
            try {
                ((ClipboardControllerService) context).getActionWindow().pagerAdapter.showSinglePage(((ClipboardControllerService) context).getActionWindow().viewPager, new TextItemEditView(context, note), 0);
                ((ClipboardControllerService) context).getActionWindow().getView().findViewById(R.id.header_switcher_view).setVisibility(View.GONE);
            } catch (Exception e) {

            }
        } else {
            try {
                Intent intent = new Intent(context, EditViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("dataObject", note);
                intent.putExtras(bundle);
                context.startActivity(intent);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * pos must be a valid index into notes, or get throws.
     */
    public void performActionAt(String tag, int pos) {
        handleAction(tag, notes.get(pos));
    }

    /**
     * exit selection mode
     */
    public void exitSelectionMode(boolean notify) {
        if (selectionManager != null && selectionManager.isSelectionMode()) {
            if (context instanceof Activity) {
                selectionManager.getSelectedPositions().clear();
                selectionManager.setSelectionMode(false);
                ((ViewAnimator) ((Activity) context).findViewById(R.id.selection_view_animator)).setDisplayedChild(0);
                ((CustomViewPager) ((Activity) context).findViewById(R.id.pager)).setPagingEnabled(true);
                ((AppCompatActivity) context).getSupportActionBar().show();
            } else if (context instanceof Service) {
                selectionManager.getSelectedPositions().clear();
                selectionManager.setSelectionMode(false);
                ((ClipboardControllerService) context).getActionWindowView().showMainHeader();
                ((ClipboardControllerService) context).getActionWindow().setPagingEnabled(true);
            }
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Re-reads the row actions, the layout preference, the text size and the line and height
     * limits from resources. Line and height limits reach only holders created afterwards, because
     * only the NoteViewHolder constructor applies them. If copy_max_lines were 6, Service holders
     * would show 4 lines and activity holders 5. Service heights subtract both sizeDiff and 10 px,
     * while activity heights subtract only the 10 px.
     */
    public void applySettings() {
        if (actionProvider == null) {
            actionProvider = new RowActionBarView(context, self);
        }
        rowActions = actionProvider.getFilteredActions(true, self);
        listActionSize = context.getResources().getInteger(R.integer.list_action_size);
        gridActionSize = context.getResources().getInteger(R.integer.grid_action_size);
        // The layout preference defaults to "listView"; any other stored value selects the grid
        // limits.
        isListView = AppUtils.getPreferences().getString("layoutView", "listView").equals("listView");
        if (isListView) {
            maxActionCount = listActionSize;
        } else {
            maxActionCount = gridActionSize;
        }

        textSize = appSettings.getCalculatedTextSize(context);

        int sizeDiff = context.getResources().getDimensionPixelSize(R.dimen.popup_size_diff_card);
        listMaxLines = context.getResources().getInteger(R.integer.copy_max_lines) - 2;
        gridMaxLines = context.getResources().getInteger(R.integer.copy_grid_max_lines) - 2;
        listMinHeight = context.getResources().getDimensionPixelSize(R.dimen.copy_min_height) - sizeDiff - 10;
        gridMinHeight = context.getResources().getDimensionPixelSize(R.dimen.copy_grid_min_height) - sizeDiff - 10;

        activityListMaxLines = context.getResources().getInteger(R.integer.copy_max_lines) - 1;
        activityGridMaxLines = context.getResources().getInteger(R.integer.copy_grid_max_lines) - 1;
        activityListMinHeight = context.getResources().getDimensionPixelSize(R.dimen.copy_min_height) - 10;
        activityGridMinHeight = context.getResources().getDimensionPixelSize(R.dimen.copy_grid_min_height) - 10;
        showCreationDate = null;
    }

    /**
     * A note that is not deleted is reloaded from the database. It replaces its existing row, or
     * it is inserted at the top when indexOf finds no match, so matching relies on
     * TemplateTextBean.equals. A deleted note is removed instead.
     */
    public void updateNote(TemplateTextBean templateItem) {
        if (notes == null || templateItem == null) {
            return;
        }
        if (templateItem.getIsDeleted() == 0) {
            int pos = notes.indexOf(templateItem);
            if (pos != -1) {
                notes.set(pos, ClipboardDatabase.getInstance().getTemplateById(templateItem.getId()));
                notifyItemChanged(pos);
            } else {
                notes.add(0, ClipboardDatabase.getInstance().getTemplateById(templateItem.getId()));
                notifyItemInserted(0);
            }
        } else {
            removeNote(templateItem);
        }
    }

    /**
     * Refreshes only the row opened from the list. A null from the database leaves the old row in
     * place. selectedPosition is reset in every case.
     */
    public void reloadSelectedNote() {
        // reload the selected item
        if (selectedPosition >= 0 && selectedPosition < notes.size()) {
            TemplateTextBean result = ClipboardDatabase.getInstance().getTemplateById(notes.get(selectedPosition).getId());
            if (result != null) {
                try {
                    notes.set(selectedPosition, result);
                    notifyItemChanged(selectedPosition);
                } catch (Exception e) {

                }
            }
        }
        selectedPosition = -1;
    }

    public void removeNote(TemplateTextBean templateItem) {
        if (notes != null) {
            int pos = notes.indexOf(templateItem);
            if (pos != -1) {
                notes.remove(pos);
                notifyItemRemoved(pos);
            }
        }

    }

    /**
     * Unlike reloadSelectedNote, a null from the database removes the row. With no valid selected
     * row, the host reloads everything and scrolls to the top. Errors at either level are logged
     * or ignored, so selectedPosition may stay set if an exception escapes.
     */
    public void onReturnFromEdit() {
        try {
            // reload the selected item
            if (selectedPosition >= 0 && selectedPosition < notes.size()) {
                TemplateTextBean result = ClipboardDatabase.getInstance().getTemplateById(notes.get(selectedPosition).getId());
                try {
                    if (result == null) {
                        notes.remove(selectedPosition);
                        notifyItemRemoved(selectedPosition);
                    } else {
                        notes.set(selectedPosition, result);
                        notifyItemChanged(selectedPosition);
                    }
                } catch (Exception e) {
                }
            } else {
                host.refresh();
                host.scrollToTop();
            }
            selectedPosition = -1;
        } catch (Exception e) {
            AppUtils.logError("Error while refresh view after back from edit view");
        }
    }

    public boolean isNotInSelection() {
        return !(selectionManager.isSelectionMode());
    }

    /**
     * Replaces the list object rather than filling it. Lists already returned by getNotes or
     * handed to a SelectionActionController are no longer the adapter's list afterwards.
     */
    public void reloadNotes() {
        notes = ClipboardDatabase.getInstance().searchTemplates(searchCriteria, 0);
        notifyDataSetChanged();
    }

    /**
     * Has a side effect: the RecyclerView becomes INVISIBLE when there are no notes, so it keeps
     * its layout space, and VISIBLE otherwise.
     */
    @Override
    public int getItemCount() {
        if (recyclerView != null) {
            if (notes.size() == 0) {
                recyclerView.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
        return notes.size();
    }

    /**
     * Reads the note through getAdapterPosition instead of the position argument. The action loop
     * fills buttons in order with enabled actions only. Each button gets the icon, the setting
     * name as its tag for handleAction, and an accessibility label.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NoteViewHolder noteHolder = (NoteViewHolder) holder;
        setNoteText(noteHolder.noteContent, notes.get(noteHolder.getAdapterPosition()));
        bindHeader(noteHolder, notes.get(noteHolder.getAdapterPosition()));
        bindCardStyle(noteHolder, notes.get(noteHolder.getAdapterPosition()));
        noteHolder.noteContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        noteHolder.headerContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2);

        if (actionProvider == null) {
            actionProvider = new RowActionBarView(context, self);
        }

        if (rowActions == null) {
            rowActions = actionProvider.getFilteredActions(true, self);
        }
        int count = 0;
        for (RowActionModel tempAction : rowActions) {
            if (!tempAction.isEnabled()) {
                continue;
            }
            // Both limits can stop the loop. Because it breaks only when count exceeds
            // maxActionCount, up to maxActionCount + 1 buttons show, capped at six. With
            // maxActionCount 3 and five enabled actions, buttons 0 to 3 are filled.
            if (count >= noteHolder.actionButtons.length) {
                break;
            }
            if (count > maxActionCount) {
                break;
            }

            noteHolder.actionButtons[count].setText(tempAction.getIconRes());
            noteHolder.actionButtons[count].setTag(tempAction.getSettingName());
            noteHolder.actionButtons[count].setVisibility(View.VISIBLE);
            noteHolder.actionButtons[count].setContentDescription(context.getString(tempAction.getDisplaySettingNameRes()));
            ++count;
        }
        // Hides the buttons left over, so a recycled holder never shows actions from its earlier
        // binding.
        for (; count < noteHolder.actionButtons.length; count++) {
            noteHolder.actionButtons[count].setVisibility(View.GONE);
        }
        bindTags(notes.get(noteHolder.getAdapterPosition()), noteHolder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes false for attachToRoot, so the RecyclerView decides when to attach the card.
        return new NoteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.note_list_card_view, parent, false));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (moreActionAdapter != null) {
            // perform selected action
            performActionAt(moreActionAdapter.getAction(pos).getSettingName(), actionPosition);
        }
        if (morePopup != null) {
            morePopup.dismiss();
        }
    }

    /**
     * The holder is an inner class, so it reads and writes the adapter's fields directly. Its
     * constructor fixes the line and height limits from the values applySettings set most
     * recently.
     */
    public class NoteViewHolder extends SelectableViewHolder implements View.OnClickListener, View.OnLongClickListener, ItemTouchViewHolder {
        RobotoTextView noteContent;
        TextView cardDateText;
        HorizontalScrollView extraInfoContainer;
        /**
         * Six fixed button slots, which cap how many actions a row can show.
         */
        MaterialDesignIconsTextView[] actionButtons = new MaterialDesignIconsTextView[6];
        MaterialDesignIconsTextView moreOption;
        CardView cardView;
        RobotoTextView headerContent;
        LinearLayout tagContainer, selectorBg;
        View headerContentLine;

        NoteViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view_with_layout);
            noteContent = (RobotoTextView) itemView.findViewById(R.id.note_content);
            headerContent = (RobotoTextView) itemView.findViewById(R.id.header_content);
            extraInfoContainer = (HorizontalScrollView) itemView.findViewById(R.id.extra_info_container);
            moreOption = (MaterialDesignIconsTextView) itemView.findViewById(R.id.more_option);
            cardDateText = (TextView) itemView.findViewById(R.id.card_date_text);
            selectorBg = (LinearLayout) itemView.findViewById(R.id.selector_bg);
            headerContentLine = itemView.findViewById(R.id.header_content_line);
            tagContainer = (LinearLayout) itemView.findViewById(R.id.tag_container);

            actionButtons[0] = (MaterialDesignIconsTextView) itemView.findViewById(R.id.action_1);
            actionButtons[1] = (MaterialDesignIconsTextView) itemView.findViewById(R.id.action_2);
            actionButtons[2] = (MaterialDesignIconsTextView) itemView.findViewById(R.id.action_3);
            actionButtons[3] = (MaterialDesignIconsTextView) itemView.findViewById(R.id.action_4);
            actionButtons[4] = (MaterialDesignIconsTextView) itemView.findViewById(R.id.action_5);
            actionButtons[5] = (MaterialDesignIconsTextView) itemView.findViewById(R.id.action_6);

            if (actionProvider == null) {
                actionProvider = new RowActionBarView(context, self);
            }

            // A single OnClickListener, this holder, serves the more icon, every action button and
            // the card; onClick tells them apart by view id.
            moreOption.setOnClickListener(this);

            for (MaterialDesignIconsTextView actionButton : actionButtons) {
                actionButton.setOnClickListener(this);
            }

            cardView.setOnClickListener(this);
            cardView.setOnLongClickListener(this);
            // Service hosts use the list and grid values; all other hosts use the activity values.
            if (context instanceof Service) {
                if (isListView) {
                    noteContent.setMaxLines(listMaxLines);
                    noteContent.setMinimumHeight(listMinHeight);
                } else {
                    noteContent.setMaxLines(gridMaxLines);
                    noteContent.setMinimumHeight(gridMinHeight);
                }
            } else {
                if (isListView) {
                    noteContent.setMaxLines(activityListMaxLines);
                    noteContent.setMinimumHeight(activityListMinHeight);
                } else {
                    noteContent.setMaxLines(activityGridMaxLines);
                    noteContent.setMinimumHeight(activityGridMinHeight);
                }
            }
        }

        /**
         * Enters selection mode if it is not already on, then redraws this card so the highlight
         * shows at once.
         */
        @Override
        public void onItemSelected() {
            enterSelectionMode();
            bindCardStyle(NoteViewHolder.this, notes.get(getAdapterPosition()));
        }

        /**
         * Lets selection code redraw a single row through the adapter.
         */
        @Override
        public void notifyAdapterItemChanged(int position) {
            self.notifyItemChanged(position);
        }

        /**
         * Repeats the walk of onBindViewHolder to find where the overflow starts. index also
         * counts the disabled actions it skips. With [A disabled, B, C, D, E] and maxActionCount
         * 1, the walk stops at D with index 3, so D and E go into the popup. Disabled actions
         * after that point are included in the popup list.
         */
        public void showMoreOptions(View anchorView) {
            try {
                if (selectionManager.isSelectionMode()) {
                    return;
                }
                if (actionProvider == null) {
                    return;
                } else if (rowActions == null) {
                    rowActions = actionProvider.getFilteredActions(true, self);
                }

                int count = 0;
                int index = 0;
                for (RowActionModel tempAction : rowActions) {
                    if (!tempAction.isEnabled()) {
                        ++index;
                        continue;
                    }
                    if (count >= actionButtons.length) {
                        break;
                    }
                    if (count > maxActionCount) {
                        break;
                    }
                    ++count;
                    ++index;
                }

                // When every action already has a button, the more icon opens the row-action settings
                // instead of an empty popup.
                if (rowActions.size() > index) {
                    List<RowActionModel> restActions = rowActions.subList(index, rowActions.size());
                    moreActionAdapter = new MoreActionAdapter(context, restActions);
                    // The popup window is created once and reused, and its adapter and anchor are
                    // replaced on each opening.
                    if (morePopup == null) {
                        morePopup = new ListPopupWindow(context);
                    }

                    morePopup.setAdapter(moreActionAdapter);
                    morePopup.setAnchorView(anchorView);
                    morePopup.setWidth(425);
                    morePopup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.more_action_view_bg));
                    morePopup.setModal(true);
                    // Records the row before showing the popup, because the item-click callback
                    // gets only the popup's own position.
                    self.actionPosition = getAdapterPosition();
                    morePopup.setOnItemClickListener(self);
                    morePopup.show();
                } else {
                    TemplateTextBean note = notes.get(getAdapterPosition());
                    handleAction("HEADER", note);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        @Override
        public void onItemClear() {
            // Runs when a drag ends and persists the full order of notes. It waits until the
            // item animator is idle.
            try {
                // The listener runs once the item animator reports it is idle. The row is then
                // redrawn and the whole current order is written to the database.
                recyclerView.getItemAnimator().isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                    @Override
                    public void onAnimationsFinished() {
                        notifyItemChanged(getAdapterPosition());
                        ClipboardDatabase.getInstance().updateTemplateSequence(notes);
                        AppUtils.getPreferences().putInt("SORT_BY", 6);
                    }
                });
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        /**
         * Lets selection code redraw every row through the adapter.
         */
        @Override
        public void notifyAdapterDataSetChanged() {
            self.notifyDataSetChanged();
        }

        /**
         * Both host branches turn selection mode on, select this holder, register it as the
         * fallback item, stop pager swiping, swap in the edit header and attach a
         * SelectionActionController to the current notes list. In a Service the header comes from
         * the action window. In an Activity the edit header is sized to the action bar's height
         * plus 15 px, so a 168 px bar gives 183 px, or to the selection_mode_height dimension when
         * there is no bar.
         */
        public void enterSelectionMode() {
            if (context instanceof Service && !selectionManager.isSelectionMode()) {
                selectionManager.setSelectionMode(true);
                selectionManager.updateSelection(this, true);
                selectionManager.setFallbackItem(this);
                BubblePopupView popupView = ((ClipboardControllerService) context).getActionWindowView().showEditHeader();
                ((ClipboardControllerService) context).getActionWindow().setPagingEnabled(false);
                ((MaterialDesignIconsTextView) popupView.findViewById(R.id.selected_multi_fun)).setText(R.string.material_icon_folder);
                new SelectionActionController(context, popupView, selectionManager, null, notes, self);

            } else if (context instanceof Activity && !selectionManager.isSelectionMode()) {
                // hide the existing action bar
                (((AppCompatActivity) context).getSupportActionBar()).hide();
                // change title bar to selection mode
                selectionManager.setSelectionMode(true);
                selectionManager.updateSelection(this, true);
                selectionManager.setFallbackItem(this);
                ViewAnimator headerAnimator = ((ViewAnimator) (((Activity) context).findViewById(R.id.selection_view_animator)));

                ActionBar toolbar = ((AppCompatActivity) context).getSupportActionBar();

                int height;

                if (toolbar != null) {
                    height = toolbar.getHeight();
                } else {
                    height = (int) context.getResources().getDimension(R.dimen.selection_mode_height);
                }

                LinearLayout editHeader = (LinearLayout) headerAnimator.findViewById(R.id.template_edit_header);
                ViewGroup.LayoutParams params = editHeader.getLayoutParams();
                height += 15;
                params.height = height;
                editHeader.setLayoutParams(params);
                headerAnimator.setDisplayedChild(1);
                ((CustomViewPager) (((Activity) context).findViewById(R.id.pager))).setPagingEnabled(false);

                ((MaterialDesignIconsTextView) headerAnimator.findViewById(R.id.selected_multi_fun)).setText(R.string.material_icon_folder);
                ((RobotoTextView) headerAnimator.findViewById(R.id.info_selection_view)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                new SelectionActionController(context, headerAnimator, selectionManager, null, notes, self);
            }
        }

        @Override
        public void onClick(View v) {

            // A true result ends handling here, so a click that the selection manager has taken as
            // a selection change never opens a note or runs an action.
            if (selectionManager.toggleSelection(this)) {
                return;
            }

            // getAdapterPosition can be -1 or outdated while a row is being removed or moved, so
            // such clicks are ignored.
            if (getAdapterPosition() < 0 || getAdapterPosition() >= notes.size()) {
                return;
            }

            TemplateTextBean note = notes.get(getAdapterPosition());

            switch (v.getId()) {
                case R.id.card_view_with_layout:
                    // Stores the row before opening, so reloadSelectedNote or onReturnFromEdit can
                    // refresh it afterwards.
                    selectedPosition = getAdapterPosition();
                    openNote(note);
                    break;
                case R.id.more_option:
                    showMoreOptions(v);
                    break;
                default:
                    // Any other clicked view is an action button, whose tag is the setting name
                    // set during binding.
                    handleAction(v.getTag(), note);
                    break;
            }
        }

        /**
         * Uses up the long press without doing anything, so the card's click handler does not also
         * run.
         */
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }

    /**
     * Handles a palette pick for the note passed to showColorPicker, and it relies on that method
     * having set the dialog and palette fields.
     */
    private class ColorPickListener implements ColorSwatch.ColorSelectionListener {
        TemplateTextBean pickedNote;

        ColorPickListener(TemplateTextBean templateItem) {
            pickedNote = templateItem;
        }

        @Override
        public void onColorSelected(int color) {
            // Saves the colour on the note object and in the database. It then redraws that row,
            // or rebinds every row if the object is no longer in the list.
            pickedNote.setColor(color);
            ClipboardDatabase.getInstance().saveTemplateItem(pickedNote);
            int index = notes.indexOf(pickedNote);
            if (index >= 0) {
                self.notifyItemChanged(index);
            } else {
                self.notifyDataSetChanged();
            }

            // Marks the new colour in the palette. The dialog is then dismissed and the shared
            // dialog fields are cleared, so a second pick needs a fresh showColorPicker.
            if (color != selectedColor) {
                selectedColor = color;
                colorPalette.setColors(paletteColors, selectedColor);
            }

            if (colorDialog.isShowing()) {
                colorDialog.dismiss();
            }
            colorPalette = null;
            colorDialog = null;
            paletteColors = null;
        }
    }

}
