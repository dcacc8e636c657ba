/*
 * Shows clipboard copy items as cards in a RecyclerView, hosted either by an Activity or by a
 * floating window run by ClipboardControllerService, and the runtime type of the context decides
 * which UI branch each method takes. loadSettings reads resources and preferences into fields:
 * line limits, minimum heights, the row-action list and how many actions get buttons. View holders
 * and binding then read those fields. Tapping a card opens an editor and records pendingPosition,
 * which refreshEditedItem or refreshPendingItem later use to reload that row from the database.
 * Row actions, popup entries and the more button all go through handleMenuAction, which does
 * nothing while the SelectionManager is in selection mode. Drag moves reorder copyItems in memory,
 * and onItemClear writes the final order to the database.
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
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.valtenix.app.BusEvents;
import com.valtenix.app.DeviceUtils;
import com.valtenix.app.EventMessages;
import com.valtenix.app.MainFragment;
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
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.RowActionModel;
import com.cv.valtenix.model.SearchCriteriaBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.selection.SelectableViewHolder;
import com.cv.valtenix.selection.SelectionManager;
import com.cv.valtenix.service.ClipboardControllerService;
import com.cv.valtenix.views.BubblePopupView;
import com.cv.valtenix.views.CopyListView;
import com.cv.valtenix.views.EditViewActivity;
import com.cv.valtenix.views.RowActionBarView;
import com.cv.valtenix.views.TextItemEditView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also acts as the item click listener of the more-actions popup and as the move listener for drag
 * reordering, so those callbacks land on this adapter rather than on a holder.
 */
public class CopyListAdapter extends RecyclerView.Adapter implements AdapterView.OnItemClickListener, ItemMoveListener {

    private Context context;
    private CopyListView listCallback;

    /**
     * The live backing list for every position-based call. reloadItems assigns a new list, so a
     * reference taken earlier through getCopyItems no longer tracks the adapter after that.
     */
    private List<CopyBean> copyItems;
    private ArrayList<CopyBean> copyItemsBackup;
    private AppSettings settings;

    /**
     * Read by bindCopyText for highlighting, by the SAVE/FAVORITE action for its tag id, and by
     * reloadItems as the query.
     */
    public SearchCriteriaBean searchCriteria;

    /**
     * Holds this adapter so anonymous classes and holders can pass it to RowActionBarView,
     * SelectionActionController and DialogHelper.
     */
    private CopyListAdapter adapterSelf;

    /**
     * Adapter position of the card last opened for editing. -1 means none, and both refresh
     * methods reset it to -1 after use.
     */
    private int pendingPosition = -1;

    private RowActionBarView actionProvider;
    /**
     * Cached filtered action list. A null value makes showMoreActions or onBindViewHolder fetch it
     * again, and loadSettings always replaces it.
     */
    private ArrayList<RowActionModel> rowActions;
    /**
     * Both the bind loop and the popup loop test count <= maxVisibleActions, so up to
     * maxVisibleActions + 1 buttons appear, capped at six. With a value of 3, four enabled actions
     * get buttons.
     */
    private int maxVisibleActions;
    private int listActionSize;
    private int gridActionSize;

    /**
     * Tri-state cache of the SHOW_CREATION_DATE preference. Null means not read yet, and
     * loadSettings resets it so the next bind reads it again.
     */
    private Boolean showCreateDate = null;

    private ListPopupWindow moreActionsPopup;
    private MoreActionAdapter moreActionsAdapter;
    /**
     * Adapter position of the row whose popup is open. The popup's click listener is the adapter,
     * not the holder, so onItemClick needs this to find the item.
     */
    private int popupItemPosition;

    /**
     * Limits used only when the host is a Service. They are derived in loadSettings and are
     * tighter than the Activity values below.
     */
    private int serviceListMaxLines;
    private int serviceGridMaxLines;
    private int serviceListMinHeight;
    private int serviceGridMinHeight;
    private int listMaxLines;
    private int gridMaxLines;

    private int listMinHeight;
    private int gridMinHeight;

    /**
     * Text size in sp. It starts at 14 and is replaced by the calculated size in loadSettings.
     */
    private int textSize = 14;

    private RecyclerView recyclerView;
    private SelectionManager selectionManager;
    private AlertDialog colorDialog;

    private ColorPickerPalette colorPicker;
    private int selectedColor;
    private int[] paletteColors;

    /**
     * True when the layoutView preference equals "listView". A missing preference also counts as
     * list view because that is the default passed in.
     */
    private boolean listView;

    /**
     * One card. It routes taps on the card, the six action buttons and the more button to onClick,
     * and it receives the selection and drag-end callbacks.
     */
    public class CopyViewHolder extends SelectableViewHolder implements View.OnLongClickListener, ItemTouchViewHolder, View.OnClickListener {
        CardView cardView;
        RobotoTextView contentText;
        MaterialDesignIconsTextView moreButton;
        LinearLayout actionContainer;
        TextView dateText;
        LinearLayout selectorBackground;

        /**
         * Six button slots, filled in order by onBindViewHolder. Their length caps how many
         * actions can show as buttons.
         */
        MaterialDesignIconsTextView[] actionButtons = new MaterialDesignIconsTextView[6];

        CopyViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card_view_with_layout);
            contentText = (RobotoTextView) view.findViewById(R.id.copy_list_content);
            moreButton = (MaterialDesignIconsTextView) view.findViewById(R.id.more_option);
            actionContainer = (LinearLayout) view.findViewById(R.id.row_action_container);
            dateText = (TextView) view.findViewById(R.id.card_date_text);
            selectorBackground = (LinearLayout) view.findViewById(R.id.selector_bg);

            actionButtons[0] = (MaterialDesignIconsTextView) view.findViewById(R.id.action_1);
            actionButtons[1] = (MaterialDesignIconsTextView) view.findViewById(R.id.action_2);
            actionButtons[2] = (MaterialDesignIconsTextView) view.findViewById(R.id.action_3);
            actionButtons[3] = (MaterialDesignIconsTextView) view.findViewById(R.id.action_4);
            actionButtons[4] = (MaterialDesignIconsTextView) view.findViewById(R.id.action_5);
            actionButtons[5] = (MaterialDesignIconsTextView) view.findViewById(R.id.action_6);

            // The adapter constructor already creates the provider through loadSettings, so this
            // only creates one if none exists.
            if(actionProvider == null) {
                actionProvider = new RowActionBarView(context, adapterSelf);
            }

            moreButton.setOnClickListener(this);
            // All buttons share this holder's onClick, which tells them apart by view id. The six
            // action buttons fall into its default branch and are identified by their tag.
            for(MaterialDesignIconsTextView button : actionButtons) {
                button.setOnClickListener(this);
            }

            cardView.setOnClickListener(this);
            // Long press is consumed by onLongClick and does nothing else there.
            cardView.setOnLongClickListener(this);

            // Line limits and minimum height are set once, when the holder is created. Values
            // changed later by loadSettings reach only holders created afterwards, not recycled
            // ones.
            if(context instanceof Service) {

                if (listView) {
                    contentText.setMaxLines(serviceListMaxLines);
                    contentText.setMinimumHeight(serviceListMinHeight);
                } else {
                    contentText.setMaxLines(serviceGridMaxLines);
                    contentText.setMinimumHeight(serviceGridMinHeight);
                }

            } else {

                if (listView) {
                    contentText.setMaxLines(listMaxLines);
                    contentText.setMinimumHeight(listMinHeight);
                } else {
                    contentText.setMaxLines(gridMaxLines);
                    contentText.setMinimumHeight(gridMinHeight);
                }
            }
        }

        @Override
        public void onItemSelected() {
            // Enters selection mode if not already in it, then restyles this card so its selected
            // background shows at once.
            startSelectionMode();
            bindCardStyle(this, copyItems.get(this.getAdapterPosition()));
        }

        @Override
        public void notifyAdapterItemChanged(int position) {
            // Lets selection code refresh one row through the adapter.
            notifyItemChanged(position);
        }

        @Override
        public void onItemClear() {

            try {
                // The new order is saved once the item animator is idle (at once when it already
                // is), so the database sees the final order after the drop rather than an order
                // taken mid-animation. The list order is written back and SORT_BY is stored as 6.
                recyclerView.getItemAnimator().isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                    @Override
                    public void onAnimationsFinished() {
                        // Rebinds the dropped row so its style reflects its final position.
                        notifyItemChanged(getAdapterPosition());
                        ClipboardDatabase.getInstance().updateCopySequence(copyItems);
                        AppUtils.getPreferences().putInt("SORT_BY", 6);
                    }
                });
            }
            catch (Exception e) {
                // Failures are only logged. If the save fails, the list keeps the new order in
                // memory while the stored order stays unchanged.
                Crashlytics.logException(e);
            }
        }

        @Override
        public void notifyAdapterDataSetChanged() {
            notifyDataSetChanged();
        }

        /**
         * Runs only when selection mode is off; a second call, or a context that is neither
         * Service nor Activity, does nothing. Both branches mark this holder selected and use it
         * as the fallback item, lock the pager, set the save icon and hand the header view to a
         * SelectionActionController.
         */
        public void startSelectionMode() {

            if(context instanceof Service && !selectionManager.isSelectionMode()) {
                selectionManager.setSelectionMode(true);
                selectionManager.updateSelection(this, true);
                selectionManager.setFallbackItem(this);

                // In the floating window, the popup's edit header replaces the main header, and
                // exitSelectionMode later calls showMainHeader to switch back.
                final BubblePopupView popupView = ((ClipboardControllerService) context).getActionWindowView().showEditHeader();
                ((ClipboardControllerService) context).getActionWindow().setPagingEnabled(false);
                MaterialDesignIconsTextView saveIconView = (MaterialDesignIconsTextView) popupView.findViewById(R.id.selected_multi_fun);
                saveIconView.setText(R.string.material_save);

                // The controller is not stored here; it receives the header view, the manager, the
                // live list and this adapter.
                new SelectionActionController(context, popupView, selectionManager, copyItems, null, adapterSelf);
            } else if(context instanceof Activity && !selectionManager.isSelectionMode()) {
                ((AppCompatActivity) context).getSupportActionBar().hide();
                selectionManager.setSelectionMode(true);
                selectionManager.updateSelection(this, true);
                selectionManager.setFallbackItem(this);

                // Child 1 of this animator is the selection header; exitSelectionMode switches
                // back to child 0.
                final ViewAnimator viewAnimator =  (ViewAnimator) ((Activity) context).findViewById(R.id.selection_view_animator);
                ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
                // The header height is the action bar height plus 15 px, or a dimension resource
                // when there is no bar. For example, a 168 px bar gives a 183 px header.
                int actionBarHeight = 0;

                if(actionBar != null) {
                    actionBarHeight = actionBar.getHeight();
                } else {
                    actionBarHeight = (int) context.getResources().getDimension(R.dimen.selection_mode_height);
                }

                LinearLayout parentSelectionHeader = (LinearLayout) viewAnimator.findViewById(R.id.template_edit_header);
                ViewGroup.LayoutParams params = parentSelectionHeader.getLayoutParams();
                params.height = actionBarHeight + 15;
                parentSelectionHeader.setLayoutParams(params);

                viewAnimator.setDisplayedChild(1);
                ((CustomViewPager) ((Activity) context).findViewById(R.id.pager)).setPagingEnabled(false);

                MaterialDesignIconsTextView saveIconView = (MaterialDesignIconsTextView) viewAnimator.findViewById(R.id.selected_multi_fun);
                saveIconView.setText(R.string.material_save);

                final RobotoTextView selectionText = (RobotoTextView) viewAnimator.findViewById(R.id.info_selection_view);
                // The selection count text is fixed at 16 sp, independent of the card text size.
                selectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                new SelectionActionController(context, viewAnimator, selectionManager, copyItems, null, adapterSelf);
            }
        }

        @Override
        public void onClick(View v) {

            // In selection mode a tap only toggles this card's selection. When toggleSelection
            // returns true, no action or editor runs.
            if (selectionManager.toggleSelection(this)) {
                return;
            }

            // getAdapterPosition is -1 while the row is being removed or laid out, so out-of-range
            // positions are dropped before copyItems.get.
            if(this.getAdapterPosition() < 0 || this.getAdapterPosition() >= copyItems.size()) {
                return;
            }

            CopyBean item = copyItems.get(this.getAdapterPosition());
            switch (v.getId()) {
                case R.id.card_view_with_layout:
                    // Recorded before the editor opens so a later refresh can reload exactly this
                    // row.
                    pendingPosition = this.getAdapterPosition();
                    // Inside the floating window, the editor is shown as a single page of its
                    // pager and the header switcher is hidden.
                    if(context instanceof Service) {
                        ((ClipboardControllerService) context).getActionWindow().pagerAdapter.showSinglePage(((ClipboardControllerService) context).getActionWindow().viewPager, new TextItemEditView(context, item), 0);
                        ((ClipboardControllerService) context).getActionWindow().getView().findViewById(R.id.header_switcher_view).setVisibility(View.GONE);
                    } else {
                        MainFragment.skipResumeRefresh = true;
                        Intent i = new Intent(context, EditViewActivity.class);
                        Bundle b = new Bundle();
                        // The item travels as a Serializable extra under "dataObject". The editor
                        // therefore gets a serialized copy, and refreshEditedItem reloads the row
                        // from the database rather than relying on this instance.
                        b.putSerializable("dataObject", item);
                        i.putExtras(b);

                        context.startActivity(i);
                    }
                    break;
                case R.id.more_option:
                    showMoreActions(v);
                    break;
                default:
                    // Action buttons carry the action's setting name as their tag, set in
                    // onBindViewHolder.
                    String action = (String) v.getTag();
                    handleMenuAction(action, item);
            }
        }

        /**
         * Repeats the counting rule of onBindViewHolder so the popup lists only actions without a
         * button. Example with maxVisibleActions 1 and actions [A on, B off, C on, D on]: A and C
         * get buttons and totalIndex reaches 3, so the popup shows D. A disabled action placed
         * after the cutoff would also appear in the popup.
         */
        public void showMoreActions(View v) {
            try {
                if (actionProvider == null) {
                    return;
                }
                int count = 0;
                int totalIndex = 0;

                if (rowActions == null) {
                    rowActions = actionProvider.getFilteredActions(true, adapterSelf);
                }
                // Skip the actions already shown as row buttons; disabled ones never get a button.
                for (RowActionModel actionItem : rowActions) {
                    if (!actionItem.isEnabled()) {
                        totalIndex++;
                        continue;
                    }
                    if (count < this.actionButtons.length && count <= maxVisibleActions) {
                        count++;
                        totalIndex++;
                    } else {
                        break;
                    }
                }

                // If every action already has a button, the more button opens the row-action settings
                // through the HEADER action.
                if (rowActions.size() > totalIndex) {
                    // subList is a view of rowActions, not a copy.
                    List<RowActionModel> subList = rowActions.subList(totalIndex, rowActions.size());
                    moreActionsAdapter = new MoreActionAdapter(context, subList);
                    // The popup is reused while it exists. onItemClick sets it to null after a
                    // choice, so the next call builds a new one.
                    if (moreActionsPopup == null) {
                        moreActionsPopup = new ListPopupWindow(context);
                    }
                    moreActionsPopup.setAdapter(moreActionsAdapter);
                    moreActionsPopup.setAnchorView(v);
                    // The width is a fixed 425 px.
                    moreActionsPopup.setWidth(425);
                    moreActionsPopup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.more_action_view_bg));
                    moreActionsPopup.setModal(true);
                    // Stored because onItemClick runs on the adapter and has no other way to know
                    // the row.
                    popupItemPosition = this.getAdapterPosition();
                    moreActionsPopup.setOnItemClickListener(adapterSelf);
                    try {
                        moreActionsPopup.show();
                    } catch (Exception e) {
                        // If the first show throws, the popup is dismissed and shown once more,
                        // and a second failure is ignored.
                        if(moreActionsPopup != null) {
                            try {
                                moreActionsPopup.dismiss();
                                moreActionsPopup.show();
                            } catch (Exception retryError) {

                            }
                        }
                    }

                } else {
                    CopyBean item = copyItems.get(this.getAdapterPosition());
                    handleMenuAction("HEADER", item);
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }


        @Override
        public boolean onLongClick(View view) {
            // Returning true marks the long press as handled so it does not also count as a click.
            return true;
        }
    }

    /**
     * Order matters here: context and adapterSelf must be set before loadSettings, which builds
     * the RowActionBarView from them.
     */
    public CopyListAdapter(Context ctx, CopyListView parent, RecyclerView recyclerView) {
        context = ctx;
        listCallback = parent;
        settings = AppSettings.getInstance();
        copyItems = new ArrayList<>();
        copyItemsBackup = new ArrayList<>();
        adapterSelf = this;
        this.recyclerView = recyclerView;
        this.selectionManager = new SelectionManager();
        loadSettings();
    }

    /**
     * Non-empty search text wins: the text is highlighted and rendered as HTML whatever the item
     * type. Otherwise, item type 2 is parsed as HTML and every other type is set as plain text.
     */
    private void bindCopyText(TextView contentText, CopyBean model) {

        if(searchCriteria != null && !TextUtils.isEmpty(searchCriteria.getSearchText())) {
            String content = AppUtils.highlightText(model.getCopyText(), searchCriteria.getSearchText());
            contentText.setText(AppUtils.fromHtml(content));
        } else if(model.getCopyItemType() == 2) {
            contentText.setText(AppUtils.fromHtml(model.getCopyText()));
        } else {
            contentText.setText(model.getCopyText());
        }
    }

    /**
     * Selection is looked up by adapter position. A stored color of 0 means no color and falls
     * back to the white resource; any other value is used as the card color directly.
     */
    private void bindCardStyle(CopyViewHolder holder, CopyBean model) {

        if(selectionManager.isSelected(holder.getAdapterPosition())) {
            holder.selectorBackground.setBackgroundResource(R.drawable.selected_bg_card_view);
        } else {
            holder.selectorBackground.setBackgroundResource(0);
        }

        if(model.getColor() == 0) {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.cardView.setCardBackgroundColor(model.getColor());
        }
    }

    /**
     * The index is taken before removal so undo can reinsert at the same spot. The snackbar is
     * shown, the item is removed from the list and soft-deleted in the database; undo inserts it
     * again, scrolls to it and writes it back with updateCopy.
     */
    private void moveToTrash(final CopyBean item, final RecyclerView recyclerView) {
        try {
            // If the item is not in the list, indexOf gives -1, remove throws, and the empty catch
            // swallows it, so softDeleteCopy is not reached.
            final int position = copyItems.indexOf(item);
            Snackbar snackbar = Snackbar
                    .make(recyclerView, context.getString(R.string.clip_moved_trash), Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            copyItems.add(position, item);
                            notifyItemInserted(position);
                            recyclerView.smoothScrollToPosition(position);
                            ClipboardDatabase.getInstance().updateCopy(item);
                        }
                    });

            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    //see Snackbar.Callback docs for event details
                }
            });

            View snackBarView = snackbar.getView();
            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            // The snackbar message text is forced to white.
            textView.setTextColor(Color.WHITE);

            snackbar.show();
            copyItems.remove(position);
            // Removing the first row refreshes the whole list instead of animating a single
            // removal.
            if(position > 0) {
                notifyItemRemoved(position);
            }
            else {
                notifyDataSetChanged();
            }

            ClipboardDatabase.getInstance().softDeleteCopy(item);
        }
        catch (Exception e) {

        }
    }

    private void bindCreateDate(CopyBean model, CopyViewHolder holder) {

        if(showCreateDate == null) {
            // Read once and cached until loadSettings clears the cache, so binds do not hit
            // preferences each time.
            showCreateDate = AppUtils.getPreferences().getBoolean("SHOW_CREATION_DATE");
        }
        // When the preference is off, the date view is hidden.
        if(showCreateDate == true) {
            // An empty or null date hides the view even when the preference is on.
            if(TextUtils.isEmpty(model.getCreateDate())) {
                holder.dateText.setVisibility(View.GONE);
            } else {
                holder.dateText.setText(AppUtils.formatDate(model.getCreateDate()));
                holder.dateText.setVisibility(View.VISIBLE);
            }
        } else {
            holder.dateText.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the action's setting name and does nothing while selection mode is active.
     * Codes not matched here go to AppUtils.performAction along with the item.
     */
    private void handleMenuAction(String action, final CopyBean item) {

        if(selectionManager.isSelectionMode()) {
            return;
        }

        switch (action) {
            case "SAVE/FAVORITE":
                // Builds a template with an empty header from the item's text, color and type.
                TemplateTextBean template = new TemplateTextBean();
                template.setTemplateTextHeader("");
                template.setTemplateText(item.getCopyText());
                template.setColor(item.getColor());
                template.setTemplateTextType(item.getCopyItemType());

                Long templateId = ClipboardDatabase.getInstance().saveTemplate(template);
                // The new template gets the current search tag only when a tag filter is active
                // and the save returned an id.
                if(searchCriteria != null && searchCriteria.getTagId() != null && templateId != null) {
                    ClipboardDatabase.getInstance().addTagToTemplate(templateId.longValue(), searchCriteria.getTagId());
                }
                try {
                    // Asks listeners to refresh notes with their existing criteria; a failure to
                    // post is ignored and the success snackbar still shows.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_NOTES_EXISTING_CRITERIA));
                } catch (Exception e) {

                }
                AppUtils.showSnackbar(context, context.getString(R.string.clip_saved_success_msg));
                break;
            case "DELETE":
                moveToTrash(item, recyclerView);
                break;
            case "SELECT COLOR":
                showColorPicker(item);
                break;
            case "HEADER":
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.showRowActionSettings(context, adapterSelf);
                break;
            default:
                AppUtils.performAction(context, action, item);
                break;
        }
    }

    /**
     * Stores the palette, the current color, the picker and the dialog in fields so
     * ColorPickerCallback can update and then clear them. OK and Close only dismiss; the color is
     * applied the moment a swatch is tapped.
     */
    private void showColorPicker(final CopyBean item) {
        paletteColors = DeviceUtils.CardColors.getCardViewColors(context);

        selectedColor = item.getColor();

        View dialogView = LayoutInflater.from(context).inflate(R.layout.calendar_color_picker_dialog, AppUtils.getRootView(context));
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(android.R.id.progress);
        colorPicker = (ColorPickerPalette) dialogView.findViewById(R.id.color_picker);

        // Tablets get swatch style 1, other devices style 2.
        int colorSwatchStyle = DeviceUtils.isTablet(context) ? 1 : 2;
        colorPicker.configure(colorSwatchStyle, 4, new ColorPickerCallback(item));

        // The progress bar is hidden at once because the colors are set synchronously just below.
        progressBar.setVisibility(View.GONE);
        colorPicker.setColors(paletteColors, selectedColor);
        colorPicker.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_color);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        colorDialog = builder.create();
        AppUtils.setDialogOverlayType(context, colorDialog);
        try {
            colorDialog.show();
        }
        catch (SecurityException e) {
            AppUtils.showDrawOverAppsError(context);
        }
    }

    /**
     * Holds the item being recolored. Each selection saves it, refreshes its row, closes the
     * dialog and clears the shared picker fields.
     */
    private class ColorPickerCallback implements ColorSwatch.ColorSelectionListener {

        CopyBean copyBean;

        ColorPickerCallback(CopyBean item) {
            copyBean = item;
        }

        @Override
        public void onColorSelected(int color) {
            // The color is changed on the bean in memory, then saved to the database.
            copyBean.setColor(color);
            ClipboardDatabase.getInstance().saveCopy(copyBean);

            // When the bean is not found in the list, the whole list is refreshed instead of one
            // row.
            int position = copyItems.indexOf(copyBean);
            if (position >= 0) {
                adapterSelf.notifyItemChanged(position);
            }
            else {
                adapterSelf.notifyDataSetChanged();
            }

            if(color != selectedColor) {
                selectedColor = color;
                // Redraw the palette with the new selection before dismissing.
                colorPicker.setColors(paletteColors, selectedColor);
            }

            if(colorDialog != null && colorDialog.isShowing()) {
                colorDialog.dismiss();
            }

            // Cleared so the next showColorPicker starts from fresh fields.
            colorPicker = null;
            colorDialog = null;
            paletteColors = null;
        }
    }

    public List<CopyBean> getCopyItems() {
        // Returns the live list, not a copy, so changes made through it affect what the adapter
        // shows.
        return copyItems;
    }

    @Override
    public void onItemDismissed(int position) {

    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(copyItems, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(copyItems, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        if(selectionManager.isSelectionMode()) {
            // A drag ends selection mode without a full rebind, since animate is false.
            exitSelectionMode(false);
        }
    }

    /**
     * A non-deleted item replaces its match in place, or is inserted at the top when there is no
     * match. A deleted item (getIsDeleted not 0) is removed instead. Null items and a null list
     * are ignored.
     */
    public void updateItem(CopyBean item) {
        if(copyItems != null && item != null) {
            if (item.getIsDeleted() == 0) {
                int position = copyItems.indexOf(item);
                if (position != -1) {
                    copyItems.set(position, item);
                    notifyItemChanged(position);
                }
                else {
                    copyItems.add(0, item);
                    notifyItemInserted(0);
                }
            } else {
                removeItem(item);
            }
        }
    }

    public void handleActionAt(String actionCode, int position) {
        // The position must be a valid index, since copyItems.get throws otherwise.
        final CopyBean item = copyItems.get(position);
        handleMenuAction(actionCode, item);
    }

    /**
     * Does nothing unless selection mode is on. It clears the selected positions and restores the
     * normal header and paging for the host type. Only animate=true rebinds all rows; with false,
     * highlights already drawn stay until those rows rebind.
     */
    public void exitSelectionMode(boolean animate) {

        if(selectionManager == null || !selectionManager.isSelectionMode()) {
            return;
        }

        if(context instanceof Activity) {
            selectionManager.getSelectedPositions().clear();
            selectionManager.setSelectionMode(false);
            ViewAnimator viewAnimator = (ViewAnimator) ((Activity) context).findViewById(R.id.selection_view_animator);
            viewAnimator.setDisplayedChild(0);
            ((CustomViewPager) ((Activity) context).findViewById(R.id.pager)).setPagingEnabled(true);
            ((AppCompatActivity)context).getSupportActionBar().show();
        } else if(context instanceof Service) {
            selectionManager.getSelectedPositions().clear();
            selectionManager.setSelectionMode(false);
            ((ClipboardControllerService) context).getActionWindowView().showMainHeader();
            ((ClipboardControllerService) context).getActionWindow().setPagingEnabled(true);
        }
        if(animate) {
            notifyDataSetChanged();
        }
    }

    /**
     * Runs from the constructor and can run again to pick up changed settings. The row actions are
     * always fetched again, but line limits set on existing holders stay as they were.
     */
    public void loadSettings() {
        if(actionProvider == null) {
            actionProvider = new RowActionBarView(context, adapterSelf);
        }
        rowActions = this.actionProvider.getFilteredActions(true, adapterSelf);
        listActionSize = context.getResources().getInteger(R.integer.list_action_size);
        gridActionSize = context.getResources().getInteger(R.integer.grid_action_size);

        listView = AppUtils.getPreferences().getString("layoutView", "listView").equals("listView");

        if(listView) {
            // The number of actions with buttons depends on the layout. For example, a
            // list_action_size of 3 gives four buttons in list view (see the count rule above).
            maxVisibleActions = listActionSize;
        } else {
            maxVisibleActions = gridActionSize;
        }

        textSize = settings.getCalculatedTextSize(context);

        int popupSizeDiff = context.getResources().getDimensionPixelSize(R.dimen.popup_size_diff_card);

        // The floating window shows two lines fewer than the resource and the Activity one fewer.
        // With copy_max_lines 6, that is 4 and 5.
        serviceListMaxLines = context.getResources().getInteger(R.integer.copy_max_lines) - 2;
        serviceGridMaxLines = context.getResources().getInteger(R.integer.copy_grid_max_lines) - 2;

        // Heights subtract 10 px, plus popupSizeDiff for the window. With copy_min_height 120 and
        // a difference of 20, the window gets 90 and the Activity 110.
        serviceListMinHeight = context.getResources().getDimensionPixelSize(R.dimen.copy_min_height) - popupSizeDiff - 10;
        serviceGridMinHeight = context.getResources().getDimensionPixelSize(R.dimen.copy_grid_min_height)  - popupSizeDiff- 10;

        listMaxLines = context.getResources().getInteger(R.integer.copy_max_lines) - 1;
        gridMaxLines = context.getResources().getInteger(R.integer.copy_grid_max_lines) - 1;

        listMinHeight = context.getResources().getDimensionPixelSize(R.dimen.copy_min_height) - 10;
        gridMinHeight = context.getResources().getDimensionPixelSize(R.dimen.copy_grid_min_height)  - 10;

        // Forces the next bind to read the creation-date preference again.
        showCreateDate = null;
    }

    /**
     * Does nothing when the item is not in the list.
     */
    public void removeItem(CopyBean item) {
        if(copyItems != null) {
            int position = copyItems.indexOf(item);
            if (position != -1) {
                copyItems.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * Reloads the edited row from the database by id. A null result leaves the row unchanged, and
     * pendingPosition is reset in every case.
     */
    public void refreshEditedItem() {
        if(pendingPosition >= 0 && pendingPosition < copyItems.size()) {
            CopyBean item = ClipboardDatabase.getInstance().getCopyBeanById(null, copyItems.get(pendingPosition).getId());
            if (item != null) {
                try {
                    copyItems.set(pendingPosition, item);
                    adapterSelf.notifyItemChanged(pendingPosition);
                } catch (Exception e) {
                    AppUtils.logError("Error msg:" + e.getMessage());
                }
            }
        }
        pendingPosition = -1;
    }

    /**
     * Like refreshEditedItem, except a row whose id is no longer found is removed. When there is
     * no valid pending row, the whole list is reloaded through the callback and scrolled to the
     * top.
     */
    public void refreshPendingItem() {
        if(pendingPosition >= 0 && pendingPosition < copyItems.size()) {
            CopyBean item = ClipboardDatabase.getInstance().getCopyBeanById(null, copyItems.get(pendingPosition).getId());
            try {
                if(item == null) {
                    copyItems.remove(pendingPosition);
                    notifyItemRemoved(pendingPosition);
                }
                else {
                    copyItems.set(pendingPosition, item);
                    adapterSelf.notifyItemChanged(pendingPosition);
                }
            }
            catch (Exception e) {
                AppUtils.logError("Error msg:" + e.getMessage());
            }
        }
        else {
            listCallback.reloadData();
            listCallback.scrollToTop();
        }
        pendingPosition = -1;
    }

    public boolean isSelectionIdle() {
        // True when selection mode is off.
        return !selectionManager.isSelectionMode();
    }

    public void reloadItems() {
        // Replaces the list with a new query result for searchCriteria; selected positions are not
        // cleared here.
        copyItems = ClipboardDatabase.getInstance().searchCopies(searchCriteria, 0);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if(recyclerView != null) {
            if (copyItems.size() == 0) {
                recyclerView.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
        return copyItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CopyViewHolder holder = (CopyViewHolder) viewHolder;
        holder.contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        bindCopyText(holder.contentText, copyItems.get(holder.getAdapterPosition()));
        bindCardStyle(holder, copyItems.get(holder.getAdapterPosition()));

        if(actionProvider == null) {
            actionProvider = new RowActionBarView(context, adapterSelf);
        }

        if(rowActions == null) {
            rowActions = this.actionProvider.getFilteredActions(true, adapterSelf);
        }

        int count = 0;
        for(RowActionModel actionItem : rowActions) {
            // Disabled actions are skipped without taking a slot, using the same rule
            // showMoreActions counts with.
            if(actionItem.isEnabled()) {
                if(count < holder.actionButtons.length && count <= maxVisibleActions) {
                    holder.actionButtons[count].setText(actionItem.getIconRes());
                    holder.actionButtons[count].setTag(actionItem.getSettingName());
                    holder.actionButtons[count].setVisibility(View.VISIBLE);
                    holder.actionButtons[count].setContentDescription(context.getString(actionItem.getDisplaySettingNameRes()));
                    count++;
                } else {
                    break;
                }
            }
        }
        // Holders are recycled, so slots not used for this row are hidden to clear buttons from an
        // earlier bind.
        while (count < holder.actionButtons.length) {
            holder.actionButtons[count].setVisibility(View.GONE);
            count++;
        }

        bindCreateDate(copyItems.get(holder.getAdapterPosition()), holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate your layout and pass it to view holder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.copy_list_card_view, parent, false);
        return new CopyViewHolder(view);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long id) {
        if(moreActionsAdapter != null) {
            String actionCode = moreActionsAdapter.getAction(itemPosition).getSettingName();
            handleActionAt(actionCode, popupItemPosition);
        }
        moreActionsAdapter = null;

        if(moreActionsPopup != null) {
            moreActionsPopup.dismiss();
            moreActionsPopup = null;
        }
    }
}
