/*
 * Shows one clipboard entry (CopyBean) or note (TemplateTextBean) so it can be read and edited,
 * and saves it through ClipboardDatabase. The constructor inflates the layout and attaches text
 * watchers that copy every change back into the held item and refresh the word count. It then
 * chooses read mode (a read-only TextView with clickable links) or edit mode (the editable
 * SelectableTextView plus the soft keyboard). A long press selects a word, swaps the header
 * buttons for a selection toolbar and greys the header; restoreToolbar swaps them back and
 * repaints the item's color. Leaving reattaches the pager and posts a list-refresh event, and type
 * 2 items hold HTML converted with fromHtml and Html.toHtml.
 */
package com.cv.valtenix.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Browser;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.valtenix.app.BusEvents;
import com.valtenix.app.DeviceUtils;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.calendarstock.ColorPickerPalette;
import com.cv.valtenix.calendarstock.ColorSwatch;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.font.RobotoTextView;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.service.ClipboardControllerService;

import org.greenrobot.eventbus.EventBus;

import java.util.regex.Pattern;


/**
 * Registers itself as the palette's ColorSelectionListener, so a swatch tap lands in
 * onColorSelected, which stores the color and closes the dialog.
 */
public class TextItemEditView extends LinearLayout implements ColorSwatch.ColorSelectionListener {


    /**
     * Cast to ClipboardControllerService for navigation, the tag screen and link clicks, so those
     * paths need this view to be built with that service as its context.
     */
    private Context context;

    private ContentTextWatcher contentWatcher;
    private HeaderTextWatcher headerWatcher;

    private LinearLayout headerLayout;
    private MaterialDesignIconsTextView backButton;
    private MaterialDesignIconsTextView tagButton;
    private MaterialDesignIconsTextView colorPickButton;
    private RobotoTextView wordCountView;

    private MaterialDesignIconsTextView saveButton;
    private MaterialDesignIconsTextView sendButton;

    private SelectableTextView contentText;
    private TextView contentReadOnly;
    private SelectableTextView headerText;

    /**
     * A CopyBean or a TemplateTextBean, changed in place by the watchers. Several methods cast to
     * TemplateTextBean in their else branch, so they expect no third type here.
     */
    private Object item;

    private View container;
    /**
     * Set only by afterTextChanged when the edited field has focus, so the constructor's own
     * setText calls leave it false; saveEdits writes to the database only when it is true.
     */
    private boolean contentChanged = false;

    /**
     * Kept so onColorSelected can dismiss the dialog as soon as a swatch is picked.
     */
    private AlertDialog colorDialog;

    /**
     * Last touch position, recorded by the onTouch listener, because the long-click and click
     * callbacks receive no coordinates.
     */
    private int touchX;
    private int touchY;

    /**
     * While true, the next long press first clears any earlier selection through endSelection;
     * showSelectionToolbar sets it back to true after every word selection.
     */
    private boolean canSelectOnLongPress = true;

    //selection toolbar
    private SelectionToolbarListener selectionListener;
    /**
     * Looked up again each time showSelectionToolbar runs and set to null in restoreToolbar.
     */
    private MaterialDesignIconsTextView selectAllButton;
    private MaterialDesignIconsTextView selectCopyButton;
    private MaterialDesignIconsTextView selectPasteButton;
    private MaterialDesignIconsTextView selectCloseButton;
    private MaterialDesignIconsTextView selectSendButton;
    private MaterialDesignIconsTextView selectDeleteButton;

    /**
     * Set when the toolbar appears; the close button clears the selection only while it is true,
     * then resets it.
     */
    private boolean selectionActive;

    // The scroller's listener bound last; a note binds the content and then the header to it.
    private ScrollChangeListener scrollListener;


    /**
     * editItem must be a CopyBean or a TemplateTextBean. A TemplateTextBean with a negative id
     * counts as a new note and opens straight into edit mode.
     */
    public TextItemEditView(Context context, Object editItem) {
        super(context);
        this.context = context;

        // Inflating with attachToRoot true makes the layout's children children of this view, so
        // the findViewById lookups below resolve.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.template_edit_view, this, true);

        contentWatcher = new ContentTextWatcher();
        headerWatcher = new HeaderTextWatcher();

        AppSettings settings = AppSettings.getInstance();

        this.item = editItem;

        //top header
        container = this.findViewById(R.id.edit_container);
        // Its background must be a GradientDrawable, because applyColor and showSelectionToolbar
        // cast it to one in order to recolor it.
        headerLayout = (LinearLayout) container.findViewById(R.id.template_edit_header);

        //tag container if applicable
        HorizontalScrollView tagContainerScroll = (HorizontalScrollView) container.findViewById(R.id.tag_container_scroller);

        //buttons
        backButton = (MaterialDesignIconsTextView) container.findViewById(R.id.back_from_edit);
        tagButton = (MaterialDesignIconsTextView) container.findViewById(R.id.item_tag_click);
        colorPickButton = (MaterialDesignIconsTextView) container.findViewById(R.id.edit_view_color_pick);
        saveButton = (MaterialDesignIconsTextView) container.findViewById(R.id.editview_save);
        sendButton = (MaterialDesignIconsTextView) container.findViewById(R.id.editview_send);

        contentText = (SelectableTextView) container.findViewById(R.id.content_text);
        contentReadOnly = (TextView) container.findViewById(R.id.content_text_read_only);
        headerText = (SelectableTextView) container.findViewById(R.id.header_text);

        RobotoTextView updateDateText = (RobotoTextView) container.findViewById(R.id.last_update);

        //word count
        wordCountView = (RobotoTextView) container.findViewById(R.id.word_count);

        // Handed to setupSelection so the selection handles can be shown or hidden as the content
        // scrolls.
        ObservableScrollView scrollView = (ObservableScrollView) container.findViewById(R.id.parentScroller);

        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getCalculatedTextSize(this.context));
        contentText.setTypeface(RobotoTextView.getTypeface(this.context, RobotoTextView.ROBOTO_REGULAR));

        // Removing first keeps the watcher from being attached twice. It is attached before the
        // text is set below, so those setText calls also run onTextChanged and write the shown
        // text back into the item (as HTML again for type 2 items).
        contentText.removeTextChangedListener(contentWatcher);
        contentText.addTextChangedListener(contentWatcher);

        contentReadOnly.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getCalculatedTextSize(this.context));

        // The header is always 2sp larger than the content; a calculated size of 16 gives 18 for
        // the header.
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getCalculatedTextSize(this.context) + 2);
        headerText.setTypeface(RobotoTextView.getTypeface(this.context, RobotoTextView.ROBOTO_MEDIUM));

        headerText.removeTextChangedListener(headerWatcher);
        headerText.addTextChangedListener(headerWatcher);

        // selection support
        setupSelection(contentText, scrollView);

        // Paints the header from the item's color before any text or mode is set.
        applyColor();

        // A freshly inflated save button has no tag. enterEditMode sets one, and the click
        // listeners read that tag to decide between entering edit mode and saving. showReadMode
        // fills the read-only view from the item itself, so it does not depend on the setText
        // calls further down.
        if (saveButton.getTag() == null) {
            if (editItem instanceof TemplateTextBean && ((TemplateTextBean) editItem).getId() < 0) { //New item. make it editable
                enterEditMode(editItem, saveButton);
            } else {
                showReadMode(saveButton);
            }
        }

        // Clipboard entries have no header or tags, so the tag button, the header field and the
        // tag strip are all hidden.
        if (editItem instanceof CopyBean) {
            this.setTag("copy_edit");
            tagButton.setVisibility(View.GONE);
            headerText.setVisibility(View.GONE); //no need for the header for clipboard item
            tagContainerScroll.setVisibility(View.GONE);

            CopyBean item = (CopyBean) editItem;

            //check type
            if (item.getCopyItemType() == 2) {
                contentText.setText(AppUtils.fromHtml(item.getCopyText()));
            } else {
                contentText.setText(item.getCopyText());
            }

            // A null formatted date leaves the date label as the layout defines it.
            if (AppUtils.formatShortDate(item.getUpdatedOrCreateDate()) != null) {
                updateDateText.setText(this.context.getString(R.string.edited, AppUtils.formatShortDate(item.getUpdatedOrCreateDate())));
                updateDateText.setVisibility(View.VISIBLE);
            }

            // Goes back to page 0 without saving; unsaved edits remain only in the in-memory item
            // that the watchers updated.
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyEdited(0);
                }
            });
            // The first tap enters edit mode; once the tag is set, the next tap saves and goes
            // back.
            saveButton.setOnClickListener(new EditButtonClickListener());

            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves before sharing; saveCopy returns null for blank text, and then nothing
                    // is shared.
                    CopyBean savedItem = saveCopy(); //ensure identical to what you are sharing is stored

                    if (savedItem != null) {
                        AppUtils.shareItem(context, savedItem, true);
                    }
                }
            });
        } else if (editItem instanceof TemplateTextBean) {
            this.setTag("note_edit");
            TemplateTextBean item = (TemplateTextBean) editItem;

            if (item.getTemplateTextType() == 2) {
                contentText.setText(AppUtils.fromHtml(item.getTemplateText()));
            } else {
                contentText.setText(item.getTemplateText());
            }

            headerText.setText(item.getTemplateTextHeader());
            // The header gets the same long-press selection as the content. Its scroll listener is
            // chained after the content's, so both sets of handles follow the scroller.
            setupSelection(headerText, scrollView);

            if (AppUtils.formatShortDate(item.getUpdatedOrCreateDate()) != null) {
                updateDateText.setText(this.context.getString(R.string.edited, AppUtils.formatShortDate(item.getUpdatedOrCreateDate())));
                updateDateText.setVisibility(View.VISIBLE);
            }

            LinearLayout tagContainer = (LinearLayout) container.findViewById(R.id.tag_container);
            // The tag names arrive as one string joined by "||".
            loadTags(item.getTagNameString(), tagContainer, tagContainerScroll);

            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyEdited(1);
                }
            });
            saveButton.setOnClickListener(new SaveButtonClickListener());
            // Before the tag list replaces the pager, the edits are trimmed and stored in the
            // item, which is passed to TagListViewBuilder. saveTemplate stores text untrimmed.
            tagButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //store pending edits in the item before opening the tag list
                    if (item.getTemplateTextType() == 2) {
                        item.setTemplateText(Html.toHtml(contentText.getEditableText()));
                    } else {
                        item.setTemplateText(contentText.getText().toString().trim());
                    }
                    item.setTemplateTextHeader(headerText.getText().toString().trim());

                    ((ClipboardControllerService) context).getActionWindow().pagerAdapter.showSinglePage(((ClipboardControllerService) context).getActionWindow().viewPager, new TagListViewBuilder().createView(context, item), 0);
                }
            });

            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // saveTemplate returns null when both fields are empty, and then nothing is
                    // shared.
                    TemplateTextBean savedItem = saveTemplate(); //ensure identical to what you are sharing is stored
                    if (savedItem != null) {
                        AppUtils.shareItem(context, savedItem, true);
                    }
                }
            });
        }

        colorPickButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays 0 when the item is of neither type; applyColor also treats 0 as no color.
                int previousColor = 0;

                if (editItem instanceof CopyBean) {
                    previousColor = ((CopyBean) editItem).getColor();
                } else if (editItem instanceof TemplateTextBean) {
                    previousColor = ((TemplateTextBean) editItem).getColor();
                }
                showColorPicker(previousColor);
            }
        });
    }

    /**
     * Disables the header and swaps the editor for the read-only view, filled straight from the
     * item. Plain text is linkified, while HTML items keep the link spans produced by fromHtml.
     * The save button's tag is left unchanged, so its next tap still enters edit mode.
     */
    private void showReadMode(MaterialDesignIconsTextView button) {
        headerText.setEnabled(false);
        contentText.setVisibility(GONE);

        contentReadOnly.setVisibility(VISIBLE);

        if (item instanceof CopyBean) {
            if (((CopyBean) item).getCopyItemType() == 2) {
                contentReadOnly.setText(AppUtils.fromHtml(((CopyBean) item).getCopyText()));
            } else {
                contentReadOnly.setText(((CopyBean) item).getCopyText());
                linkify(contentReadOnly);
            }

        } else {
            if (((TemplateTextBean) item).getTemplateTextType() == 2) {
                contentReadOnly.setText(AppUtils.fromHtml(((TemplateTextBean) item).getTemplateText()));
            } else {
                contentReadOnly.setText(((TemplateTextBean) item).getTemplateText());
                linkify(contentReadOnly);
            }
        }

        // Routes taps on the read-only text through SpanLinkMovementMethod so that links open.
        contentReadOnly.setMovementMethod(new SpanLinkMovementMethod());
        // Only the icon changes; the tag that switches the button's behavior is set by
        // enterEditMode.
        button.setText(R.string.material_icon_edit);

    }

    /**
     * Removes the highlight and puts the normal header buttons back.
     */
    private void clearSelection(SelectableTextView textView) {
        textView.removeSelection();
        restoreToolbar();
    }

    /**
     * Grows the selection outward from the touched offset until it meets whitespace on each side.
     * For "hello world" touched at offset 8 ('r'), start walks 8, 7, 6 and stops on the space at
     * 5, so start becomes 6. End walks 8, 9, 10 to the length 11, and "world" (6 to 11) is
     * selected. For a word at the very beginning, start drops below 0 and is clamped to 0.
     */
    private void selectWordAt(SelectableTextView textView, int x, int y) {
        int offset = textView.getOffsetAt(x, y);
        int start = offset;
        int end = offset;
        boolean done = false;
        while (!done) {
            if (start < 0) {
                start = 0;
                break;
            }
            try {
                // An offset at or past the end is moved back to length minus 2. With text shorter
                // than 2 characters that index is negative, so charAt throws and the catch below
                // resets start to the raw touch offset.
                if(start >= textView.getText().length()) {
                    start = textView.getText().length()-2;
                }
                Character t = textView.getText().charAt(start);
                if (Character.isSpaceChar(t) || Character.isWhitespace(t)) {
                    done = true;
                    start++; //Note: move past the white space
                } else {
                    start--;
                }
            } catch (Exception ex) {
                // Any failure while scanning left falls back to the touched offset itself.
                start = textView.getOffsetAt(x, y);
                done = true;
            }
        }
        done = false;
        if (end < 0) {
            end = 0;
            done = true;
        }
        while (!done) {
            try {
                if(end >= textView.getText().length()) {
                    end = textView.getText().length();
                    done = true;
                } else {
                    Character t = textView.getText().charAt(end);
                    if (Character.isSpaceChar(t) || Character.isWhitespace(t)) {
                        done = true;
                    } else {
                        end++;
                    }
                }
            } catch (Exception ex) {
                // If the right scan throws, the selection becomes five characters from start.
                end = start + 5; // set default value
                done = true;
            }
        }
        // The catch above can set start to a negative value from getOffsetAt; in that case nothing
        // is selected and the toolbar stays hidden.
        if (start > -1) {
            textView.selectRange(start, end);
            showSelectionToolbar(textView);
        }
    }

    /**
     * Adds long-press word selection, tap-to-place-cursor and touch tracking to one field, and
     * chains a scroll listener that keeps that field's selection handles placed.
     */
    private void setupSelection(final SelectableTextView view, final ObservableScrollView scrollView) {

        view.setDefaultSelectionColor(1090453759);
        view.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (canSelectOnLongPress) {
                    endSelection();
                    canSelectOnLongPress = false;
                }
                SelectableTextView currentView = (SelectableTextView) v;
                // Places the cursor at the touched offset before the word around it is selected.
                currentView.setSelection(currentView.getOffsetForPosition(touchX, touchY));
                selectWordAt(currentView, touchX, touchY);
                // Scrolls by one pixel, which fires onScrollChanged below and so places the
                // handles for the new selection.
                scrollView.scrollTo(scrollView.getScrollX(), scrollView.getScrollY() + 1);
                return true;
            }
        });
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // endSelection turned focus off, so touch-mode focus is turned back on before the
                // cursor is placed where the user tapped.
                endSelection();
                v.setFocusableInTouchMode(true);
                SelectableTextView currentView = (SelectableTextView) v;
                currentView.setSelection(currentView.getOffsetForPosition(touchX, touchY));
            }
        });
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                // Returning false lets the click and long-click listeners still receive the
                // gesture.
                return false;
            }
        });
        // Captured before the field is reassigned, so each new listener calls the one bound before
        // it. For a note, the header's listener runs the content's listener first.
        final ScrollChangeListener previousListener = scrollListener;
        scrollView.setScrollChangeListener(scrollListener = new ScrollChangeListener() {
            @Override
            public void onScrollChanged(ObservableScrollView v, int l, int t, int oldl, int oldt) {
                // The field bound before this one keeps its handles placed too.
                if (previousListener != null) {
                    previousListener.onScrollChanged(v, l, t, oldl, oldt);
                }
                try {
                    view.handles.updatePosition();
                    int[] startPos = new int[2];
                    view.handles.startHandle.getLocationOnScreen(startPos);
                    int[] endPos = new int[2];
                    view.handles.endHandle.getLocationOnScreen(endPos);
                    // When both handles report a screen y of 0, both are shown and the bounds
                    // check is skipped.
                    if (startPos[1] == 0 && endPos[1] == 0) {
                        view.handles.startHandle.setVisibility(View.VISIBLE);
                        view.handles.endHandle.setVisibility(View.VISIBLE);
                        return;
                    }
                    int[] parentPos = new int[2];
                    v.getLocationOnScreen(parentPos);
                    int parentYEnd = parentPos[1] + v.getMeasuredHeight();
                    // A handle stays visible only while its top is below the scroller's top and
                    // its midpoint is above the scroller's bottom. With the scroller at y 100 and
                    // 500 tall, the bottom is 600, so a 60px handle at y 580 reaches 610 and is
                    // hidden.
                    if (startPos[1] > parentPos[1] && (startPos[1] + (view.handles.startHandle.getMeasuredHeight() / 2)) < parentYEnd) {
                        view.handles.startHandle.setVisibility(View.VISIBLE);
                    } else {
                        view.handles.startHandle.setVisibility(View.GONE);
                    }
                    if (endPos[1] > parentPos[1] && (endPos[1] + (view.handles.endHandle.getMeasuredHeight() / 2)) < parentYEnd) {
                        view.handles.endHandle.setVisibility(View.VISIBLE);
                    } else {
                        view.handles.endHandle.setVisibility(View.GONE);
                    }
                } catch (Exception cursorNull) {
                }
            }
        });
    }

    /**
     * The "edit_mode" tag switches the button's listener to save on its next tap, and the check
     * icon shows that. The editor replaces the read-only view, takes focus and forces the soft
     * keyboard. Any failure is sent to Crashlytics, which can leave the mode only partly switched.
     */
    private void enterEditMode(Object item, View v) {
        try {
            v.setTag("edit_mode"); //edit
            ((MaterialDesignIconsTextView) v).setText(R.string.material_icon_okcheck);

            headerText.setEnabled(true);
            contentReadOnly.setVisibility(GONE);
            contentText.setVisibility(VISIBLE);
            contentText.requestFocus();

            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE
            );
            imm.showSoftInput(contentText, InputMethodManager.SHOW_FORCED);


        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    private void loadTags(String noteTags, LinearLayout container, HorizontalScrollView scrollView) {
        // Clears chips from an earlier load, so a reload does not add duplicates.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View tagView;
        // With no tags, the whole horizontal strip is hidden and no chips are built.
        if (noteTags == null || noteTags.trim().equals("")) {
            scrollView.setVisibility(GONE);
            return;
        } else {
            // Pattern.quote is needed because "|" is a regex metacharacter; "work||home" gives the
            // two chips "work" and "home".
            String[] tagNames = noteTags.split(Pattern.quote("||"));
            for (String tagName : tagNames) {
                tagView = layoutInflater.inflate(R.layout.tags_textview, null);
                TextView valueTV = (TextView) tagView.findViewById(R.id.tag_text_view);
                valueTV.setText(tagName);
                container.addView(tagView);
            }
            container.setVisibility(VISIBLE);
        }
    }

    /**
     * Puts the pager back at the given page (0 for clipboard, 1 for notes) and then asks the
     * matching list to reload the edited row. Any item that is not a CopyBean posts the notes
     * event, and failures while posting are ignored.
     */
    private void notifyEdited(int pagePosition) {
        ((ClipboardControllerService) context).getActionWindow().pagerAdapter.attachToPager(((ClipboardControllerService) context).getActionWindow().viewPager, pagePosition);

        try {

            if (item != null && item instanceof CopyBean) {
                EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.CLIPBOARD_RELOAD_EDITED_POSITION));
            } else {
                EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.NOTES_RELOAD_EDITED_POSITION));
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Hides every normal header button and shows the six selection actions. All six share one
     * listener, pointed at the field that holds the selection.
     */
    private void showSelectionToolbar(SelectableTextView textView) {
        //hide disabled items
        tagButton.setVisibility(View.GONE);
        colorPickButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);

        //find any active items
        selectAllButton = (MaterialDesignIconsTextView) container.findViewById(R.id.text_select_all);
        selectCopyButton = (MaterialDesignIconsTextView) container.findViewById(R.id.text_select_copy);
        selectPasteButton = (MaterialDesignIconsTextView) container.findViewById(R.id.text_select_paste);
        selectCloseButton = (MaterialDesignIconsTextView) container.findViewById(R.id.text_select_close);
        selectDeleteButton = (MaterialDesignIconsTextView) container.findViewById(R.id.text_select_delete);
        selectSendButton = (MaterialDesignIconsTextView) container.findViewById(R.id.text_select_send);

        selectAllButton.setVisibility(View.VISIBLE);
        selectCopyButton.setVisibility(View.VISIBLE);
        selectPasteButton.setVisibility(View.VISIBLE);
        selectCloseButton.setVisibility(View.VISIBLE);
        selectDeleteButton.setVisibility(View.VISIBLE);
        selectSendButton.setVisibility(View.VISIBLE);

        // One listener instance is reused; only its target field changes between selections.
        if (selectionListener == null) {
            selectionListener = new SelectionToolbarListener();
        }
        selectionListener.setTarget(textView);
        //attach listener
        selectAllButton.setOnClickListener(selectionListener);
        selectCopyButton.setOnClickListener(selectionListener);
        selectPasteButton.setOnClickListener(selectionListener);
        selectCloseButton.setOnClickListener(selectionListener);
        selectDeleteButton.setOnClickListener(selectionListener);
        selectSendButton.setOnClickListener(selectionListener);

        // The header turns grey while a selection is active; restoreToolbar calls applyColor to
        // give back the item's color.
        GradientDrawable headerDrawable = (GradientDrawable) headerLayout.getBackground();
        headerDrawable.setColor(ContextCompat.getColor(context, R.color.main_color_grey_400));

        selectionActive = true;
        canSelectOnLongPress = true;
    }

    /**
     * Builds a palette dialog with the card colors, preselecting the item's current color. Picking
     * a swatch applies and stores it at once through onColorSelected, so both dialog buttons only
     * dismiss.
     */
    private void showColorPicker(int defaultSelectedColor) {
        int[] colors = DeviceUtils.CardColors.getCardViewColors(context);

        LayoutInflater factory = LayoutInflater.from(context);
        final View colorView = factory.inflate(R.layout.calendar_color_picker_dialog, null);

        ProgressBar mProgress = (ProgressBar) colorView.findViewById(android.R.id.progress);
        ColorPickerPalette mColorPalette = (ColorPickerPalette) colorView.findViewById(R.id.color_picker);
        mColorPalette.configure(DeviceUtils.isTablet(context) ? 1 : 2, 4, this);
        // The colors are set synchronously just below, so the palette's progress indicator is
        // hidden at once.
        mProgress.setVisibility(View.GONE);
        mColorPalette.setColors(colors, defaultSelectedColor);
        mColorPalette.setVisibility(View.VISIBLE);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.choose_color);
        alertDialog.setView(colorView);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        colorDialog = alertDialog.create();
        // The dialog is shown from a non-activity context, so AppUtils sets its window type first.
        // If show then throws SecurityException, an error about drawing over other apps is shown
        // instead.
        AppUtils.setDialogOverlayType(context, colorDialog);

        try {
            colorDialog.show();
        } catch (SecurityException ex) {
            AppUtils.showDrawOverAppsError(context);
        }
    }


    /**
     * Inserts a new note when the content or the header contains non-whitespace text, and returns
     * null otherwise without saving. The text is stored untrimmed, as HTML for type 2 notes. After
     * the insert, each tag in the item's tag list is linked to the id the database returned.
     */
    private TemplateTextBean insertNewTemplate() {
        Editable textEdit = contentText.getText();
        Editable headerEdit = headerText.getText();

        if ((textEdit == null || textEdit.toString().trim().equals("")) && (headerEdit == null || headerEdit.toString().trim().equals(""))) {
            //do nothing
            return null;
        } else {

            TemplateTextBean templateTextBean = (TemplateTextBean) item;

            if (((TemplateTextBean) item).getTemplateTextType() == 2) {
                templateTextBean.setTemplateText(Html.toHtml(contentText.getEditableText()));
            } else {
                templateTextBean.setTemplateText(contentText.getText().toString());
            }

            templateTextBean.setTemplateTextHeader(headerText.getText().toString());

            Long templateId = ClipboardDatabase.getInstance().saveTemplate(templateTextBean);

            //insert note tag relationship
            if (templateTextBean.getTagBeanList() != null) {
                for (TagBean tagBean : templateTextBean.getTagBeanList()) {
                    ClipboardDatabase.getInstance().addTagToTemplate(templateId.longValue(), tagBean.getTagId());
                }
            }
            return templateTextBean;
        }
    }

    /**
     * If there is color to apply, apply it to the header,
     * if no color, apply a white background.
     * The container background is always white.
     * <p/>
     * call this method on color changes
     */
    private void applyColor() {
        if (item == null) {
            return;
        }

        // Both the header and container backgrounds must be GradientDrawables, because they are
        // cast here to be recolored.
        GradientDrawable headerDrawable = (GradientDrawable) headerLayout.getBackground();
        if (item instanceof CopyBean) {
            if (((CopyBean) item).getColor() == 0) {
                headerDrawable.setColor(ContextCompat.getColor(context, R.color.cpb_white));
            } else {
                headerDrawable.setColor(((CopyBean) item).getColor());
            }
        } else {
            if (((TemplateTextBean) item).getColor() == 0) {
                headerDrawable.setColor(ContextCompat.getColor(context, R.color.cpb_white));
            } else {
                headerDrawable.setColor(((TemplateTextBean) item).getColor());
            }
        }

        //container background is always white
        GradientDrawable contentDrawable = (GradientDrawable) container.getBackground();
        contentDrawable.setColor(ContextCompat.getColor(context, R.color.cpb_white));
    }


    /**
     * Clears the selection on both fields, makes them unfocusable so the next tap goes through the
     * click listener, and restores the header buttons. Errors are swallowed.
     */
    private void endSelection() {
        try {
            if (contentText != null) {
                contentText.removeSelection();
                contentText.setFocusable(false);
            }

            if (headerText != null) {
                headerText.removeSelection();
                headerText.setFocusable(false);
            }

            restoreToolbar();
        } catch (Exception ex) {
            //drop
        }
    }

    /**
     * Undoes showSelectionToolbar: the normal buttons come back, with the tag button hidden again
     * for clipboard entries. The selection buttons are hidden and their fields nulled, and the
     * header color is repainted.
     */
    private void restoreToolbar() {
        try {
            if (item == null) {
                return;
            }

            //show the buttons
            backButton.setVisibility(View.VISIBLE);
            if (item instanceof CopyBean) {
                tagButton.setVisibility(View.GONE);
            } else {
                tagButton.setVisibility(View.VISIBLE);
            }
            colorPickButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);

            //destroy the toolbar
            selectAllButton.setVisibility(View.GONE);
            selectCopyButton.setVisibility(View.GONE);
            selectPasteButton.setVisibility(View.GONE);
            selectCloseButton.setVisibility(View.GONE);
            selectDeleteButton.setVisibility(View.GONE);
            selectSendButton.setVisibility(View.GONE);

            //dispose views
            selectAllButton = null;
            selectCopyButton = null;
            selectPasteButton = null;
            selectCloseButton = null;
            selectDeleteButton = null;
            selectSendButton = null;

            applyColor(); //restore original color

        } catch (Exception ex) {
            //safely drop
        }
    }

    private void updateWordCount() {
        try {
            if (wordCountView == null || item == null) {
                return;
            }

            //calculate word count
            StringBuilder builder = new StringBuilder();

            if (item instanceof CopyBean) {
                if (((CopyBean) item).getCopyItemType() == 2) {
                    builder.append(AppUtils.fromHtml(((CopyBean) item).getCopyText()));
                } else {
                    builder.append(((CopyBean) item).getCopyText());
                }
            } else {
                if (((TemplateTextBean) item).getTemplateTextType() == 2) {
                    builder.append(AppUtils.fromHtml(((TemplateTextBean) item).getTemplateText()));
                } else {
                    builder.append(((TemplateTextBean) item).getTemplateText());
                }

                //for both text and its header.
                builder.append(" ");
                builder.append(((TemplateTextBean) item).getTemplateTextHeader());
            }

            if (TextUtils.isEmpty(builder)) {
                wordCountView.setText(context.getString(R.string.word_count, 0));
            } else {
                String trimmed = builder.toString();
                trimmed = trimmed.trim();

                // Trimming first keeps leading whitespace from producing an empty first token in
                // the split.
                int count = trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;

                wordCountView.setText(context.getString(R.string.word_count, count));
            }

        } catch (Exception aex) {
            //safely ignore
        }
    }


    /**
     * Saves only when a focused field was edited and an item is present. saveCopy or saveTemplate
     * is chosen by type, and any error is dropped.
     */
    public void saveEdits() {
        if (item != null) {
            if (contentChanged) {
                try {
                    if (item instanceof CopyBean) {
                        saveCopy();
                    } else {
                        saveTemplate();
                    }
                } catch (Exception ex) {
                    //safely ignore
                }
            }
        }
    }

    /**
     * A clipboard entry is stored at once. A note is stored unless its id is -1, so a new note
     * keeps the color only in memory until it is inserted. The header is then repainted and the
     * dialog closed.
     */
    @Override
    public void onColorSelected(int color) {
        if (item instanceof CopyBean) {
            ((CopyBean) item).setColor(color);
            ClipboardDatabase.getInstance().saveCopy((CopyBean) item);


        } else if (item instanceof TemplateTextBean) {
            ((TemplateTextBean) item).setColor(color);

            //new item, not stored yet
            if (((TemplateTextBean) item).getId() != -1) {
                ClipboardDatabase.getInstance().saveTemplateItem((TemplateTextBean) item);
            }
        }

        applyColor();

        if (colorDialog != null) {
            colorDialog.dismiss();
        }
    }

    /**
     * Adds link spans for every pattern kind Linkify supports; failures leave the text without
     * links.
     */
    public void linkify(TextView textView) {
        try {
            Linkify.addLinks(textView, Linkify.ALL);
        } catch (Exception ex) {
            //safely ignore
        }
    }

    /**
     * Inserts notes with a negative id through insertNewTemplate and updates the others in place.
     * For an update, the empty check uses TextUtils.isEmpty without trimming, so whitespace-only
     * text is still saved, and null is returned only when both fields are empty.
     */
    public TemplateTextBean saveTemplate() {
        if (((TemplateTextBean) item).getId() < 0) { //New item. save template
            return insertNewTemplate();
        } else {
            //update existing item
            String contentMsg = null;
            if (((TemplateTextBean) item).getTemplateTextType() == 2) {
                contentMsg = Html.toHtml(contentText.getEditableText());
            } else {
                contentMsg = contentText.getText().toString();
            }

            String header = headerText.getText().toString();

            if ((TextUtils.isEmpty(contentMsg) && TextUtils.isEmpty(header))) {
                return null;
            } else {

                TemplateTextBean newItem = (TemplateTextBean) item;

                newItem.setTemplateText(contentMsg);
                newItem.setTemplateTextHeader(header);

                ClipboardDatabase.getInstance().saveTemplateItem(newItem);

                return newItem;
            }
        }
    }

    /**
     * Writes the editor's text into the entry and saves it, or returns null without saving when
     * the text is blank after trimming. Type 2 entries are written back as HTML.
     */
    public CopyBean saveCopy() {
        Editable textEdit = contentText.getText();

        if (textEdit == null || textEdit.toString().trim().equals("")) {
            //do nothing
            return null;
        } else {
            CopyBean copyBean = (CopyBean) item;
            String contentMsg = "";

            if (((CopyBean) item).getCopyItemType() == 2) {
                contentMsg = Html.toHtml(contentText.getEditableText());
            } else {
                contentMsg = contentText.getText().toString();
            }

            copyBean.setCopyText(contentMsg);
            ClipboardDatabase.getInstance().saveCopy(copyBean);
            return copyBean;
        }
    }

    /**
     * Edit or save toggle for clipboard entries. After saving it always goes back to page 0, even
     * when saveCopy skipped blank text.
     */
    private class EditButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getTag() == null) { //edit
                enterEditMode(item, v);
            } else { //save
                saveCopy();
                notifyEdited(0);
            }
        }
    }

    /**
     * Edit or save toggle for notes. When both fields are exactly empty, with no trimming, it
     * shows an error and stays. Otherwise it saves and returns to page 1.
     */
    private class SaveButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getTag() == null) { //edit
                enterEditMode(item, v);
            } else { //save
                AppUtils.hideKeyboard(context, v);

                Editable textEdit = contentText.getText();
                Editable headerEdit = headerText.getText();

                if ((textEdit == null || textEdit.toString().equals("")) && (headerEdit == null || headerEdit.toString().equals(""))) {
                    AppUtils.showSnackbar(context, context.getString(R.string.empty_save_err_msg));
                } else {
                    //save
                    saveTemplate();
                    notifyEdited(1);
                }

            }
        }
    }

    /**
     * Copies every content change into the item straight away, so the word count, the tag screen
     * and the back button all see the current text without a save.
     */
    private class ContentTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            try {
                // For HTML items the whole editable is serialized again on each change, not just
                // the changed range.
                if (item instanceof CopyBean) {
                    ((CopyBean) item).setCopyText(((CopyBean) item).getCopyItemType() == 2 ? Html.toHtml(contentText.getEditableText()) : s.toString());
                } else if (item instanceof TemplateTextBean) {
                    ((TemplateTextBean) item).setTemplateText(((TemplateTextBean) item).getTemplateTextType() == 2 ? Html.toHtml(contentText.getEditableText()) : s.toString());
                }
                updateWordCount();
            } catch (Exception ex) {
                //safely ignore
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only changes made while the field has focus mark the view as changed, so setText
            // during setup does not.
            if (contentText != null && contentText.hasFocus()) {
                contentChanged = true;
            }
        }
    }

    /**
     * Only notes store a header, so clipboard entries ignore header changes.
     */
    private class HeaderTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            try {
                if (item instanceof TemplateTextBean) {
                    ((TemplateTextBean) item).setTemplateTextHeader(s.toString());
                    updateWordCount();
                }
            } catch (Exception ex) {
                //safely ignore
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (headerText != null && headerText.hasFocus()) {
                contentChanged = true;
            }
        }
    }

    /**
     * Custom implementation of the {@link MovementMethod} interface to change the way clicks are handled by the
     * {@link TextView} widget. If a URL exists in the TextView it will trigger the click event and open it.
     * If no URL exists it does nothing as the text is not selectable.
     */
    private class SpanLinkMovementMethod extends LinkMovementMethod {

        /**
         * Turns the touch point into a text offset by removing the padding and adding the scroll:
         * a tap at x 50 with 16 left padding and 0 scroll lands at layout x 34.
         */
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Looks for a clickable span covering exactly that character offset.
                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

                if (links.length != 0) {
                    // On release the link opens and the popup closes; on press the link text is
                    // only highlighted.
                    if (action == MotionEvent.ACTION_UP) {
                        String url = ((URLSpan) links[0]).getURL();
                        if (!TextUtils.isEmpty(url)) {
                            ClickableUrlSpan urlSpan = new ClickableUrlSpan(url);
                            urlSpan.onClick(widget);
                        }

                        if (context != null && context instanceof Service) {
                            ((ClipboardControllerService) context).getActionWindow().closePopup(); //Reshow this view on link clicked
                        }

                    } else {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                    }

                    return true;
                } else {
                    // Touching plain text clears any highlighted link and does nothing else.
                    Selection.removeSelection(buffer);
                }
            }

            return true; //overriding this. to return the original out of the box value this should read "return super.onTouchEvent(widget, buffer, event);
        }
    }

    /**
     * This subclass of {@link URLSpan} is used to provide our own implementation of when a link is clicked. In this
     * implementation we are creating an intent to allow the user to decide what application they want to open the URL
     * with. We are then starting the intent via the Android Activity Manager.
     */
    @SuppressLint("ParcelCreator")
    private class ClickableUrlSpan extends URLSpan {

        ClickableUrlSpan(final String url) {
            super(url);
        }

        @Override
        public void onClick(final View widget) {
            Uri uri = Uri.parse(getURL());
            final Context context = widget.getContext();
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Sends this app's package name as the browser application id, which lets a browser
            // reuse one window for links from this app.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            // The context may not be an activity, and starting an activity from such a context
            // needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app on the device handles the link's scheme: nothing opens.
            }
        }
    }

    /**
     * Handles all six selection buttons, acting on whichever field showSelectionToolbar last set
     * as target.
     */
    private class SelectionToolbarListener implements OnClickListener {

        SelectableTextView textView;

        void setTarget(final SelectableTextView textView) {
            this.textView = textView;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.text_select_paste:
                    // The selection can run backwards, so the range is ordered and clamped to the
                    // text. A selection from 7 back to 3 replaces characters 3 to 7 with the
                    // clipboard text.
                    int startPaste = Math.min(textView.getCursorSelection().getStart(), textView.getCursorSelection().getEnd());
                    int endPaste = Math.max(textView.getCursorSelection().getStart(), textView.getCursorSelection().getEnd());
                    startPaste = startPaste >= 0 ? startPaste : 0;
                    endPaste = endPaste <= textView.getText().length() ? endPaste : textView.getText().length();

                    if (context == null) {
                        return;
                    }
                    textView.getText().replace(startPaste, endPaste, AppUtils.getClipboardText(context));
                    clearSelection(textView);

                    break;
                case R.id.text_select_copy:
                    // The copied-text message is shown even when there was no selected text to
                    // copy.
                    if (textView.getCursorSelection().getSelectedText() != null) {
                        AppUtils.copyToClipboard(context, textView.getCursorSelection().getSelectedText().toString());
                    }
                    clearSelection(textView);

                    AppUtils.showSnackbar(context, context.getString(R.string.text_copied_to_clipboard));
                    break;

                case R.id.text_select_all:
                    // The toolbar stays open so the whole text can then be copied, deleted or
                    // shared.
                    textView.removeSelection();
                    textView.selectRange(0, textView.getText().length());
                    break;

                case R.id.text_select_close:
                    if (selectionActive) {
                        clearSelection(textView);
                        selectionActive = false;
                    }

                    break;

                case R.id.text_select_delete:
                    int startDel = Math.min(textView.getCursorSelection().getStart(), textView.getCursorSelection().getEnd());
                    int endDel = Math.max(textView.getCursorSelection().getStart(), textView.getCursorSelection().getEnd());
                    startDel = startDel >= 0 ? startDel : 0;
                    endDel = endDel <= textView.getText().length() ? endDel : textView.getText().length();

                    // Nothing is removed for an empty range, but the selection is still cleared.
                    if (startDel != endDel) {
                        textView.getText().replace(startDel, endDel, "");
                    }
                    clearSelection(textView);
                    break;
                case R.id.text_select_send:
                    CharSequence selectedText = textView.getCursorSelection().getSelectedText();
                    if (selectedText != null && !selectedText.toString().equals("")) {
                        // The selected text is shared through a new, unsaved note object; the
                        // edited item itself is left unchanged.
                        TemplateTextBean sharingTemplate = new TemplateTextBean();
                        sharingTemplate.setTemplateText(selectedText.toString());

                        clearSelection(textView);
                        AppUtils.shareItem(context, sharingTemplate, true);
                    } else {
                        clearSelection(textView);
                    }
                    break;
            }
        }
    }
}
