/*
 * An editing panel for either a copied clip (CopyBean) or a note template (TemplateTextBean),
 * shown by the floating service. The constructor inflates the layout and binds the item. It
 * attaches text watchers that copy every change back into the item and refresh the word count, and
 * it opens in read-only or edit mode. A long press selects the word under the last recorded touch
 * and swaps the header's main buttons for a selection toolbar; showMainButtons swaps them back.
 * Save, send, back and color actions write the item through the repository and close through the
 * service's bubble view transition, then refresh the list adapters. Items whose type is 2 hold
 * their text as HTML, converted with Html.toHtml on save and CopyDatabase.fromHtml on display.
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
import com.cv.valtenix.R;
import com.cv.valtenix.ScreenUtils;
import com.cv.valtenix.calendarstock.ColorPickListenerHost;
import com.cv.valtenix.calendarstock.ColorPickerPalette;
import com.cv.valtenix.db.CopyBeanRepository;
import com.cv.valtenix.db.CopyDatabase;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.font.RobotoTextView;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.service.FloatingService;
import com.cv.valtenix.utils.ColorPalettes;

import java.util.regex.Pattern;

/**
 * A self-inflating view. It registers itself with the color palette, so a chosen swatch arrives in
 * onColorSelected.
 */
public class EditView extends LinearLayout implements ColorPickListenerHost.OnColorSelectedListener {
    private MaterialDesignIconsTextView tagButton;
    /**
     * The select buttons are looked up only when showSelectionToolbar runs, and showMainButtons
     * sets them back to null.
     */
    private MaterialDesignIconsTextView selectAllButton;
    private MaterialDesignIconsTextView selectCopyButton;
    private MaterialDesignIconsTextView selectPasteButton;
    private MaterialDesignIconsTextView selectCloseButton;
    private MaterialDesignIconsTextView selectSendButton;
    private MaterialDesignIconsTextView selectDeleteButton;
    private MaterialDesignIconsTextView colorButton;
    private MaterialDesignIconsTextView saveButton;
    private MaterialDesignIconsTextView sendButton;
    private MaterialDesignIconsTextView backButton;

    private CopyBeanRepository dbHelper;

    private TextView readOnlyText;

    private RobotoTextView wordCountView;

    private SelectableTextView contentText;
    private SelectableTextView headerText;

    private View container;

    private Context context;
    /**
     * Either a CopyBean or a TemplateTextBean. Most branches test for CopyBean and otherwise cast
     * to TemplateTextBean.
     */
    private Object item;

    /**
     * Set when the selection toolbar opens and cleared only by its close button.
     */
    private boolean selectionMode;
    /**
     * The last touch point in the touched field's own coordinates. The click and long-click
     * listeners get no coordinates, so they read these.
     */
    private int touchX, touchY;

    private SelectionActionListener selectionListener;

    private LinearLayout headerLayout;

    private AlertDialog colorDialog;

    /**
     * Set only by a watcher whose field has focus, so the constructor's own setText calls do not
     * mark the item dirty. autoSave reads this flag and never clears it.
     */
    private boolean contentChanged = false;

    private ContentTextWatcher contentWatcher;
    private HeaderTextWatcher headerWatcher;

    /**
     * While true, the next long press first clears any selection in both fields.
     * showSelectionToolbar sets it back to true.
     */
    private boolean selectionFirstTap = true;

    /**
     * The scroll view's listener bound last. A template binds the content and then the header to
     * the same scroll view.
     */
    private ScrollListener scrollListener;

    /**
     * Any context is cast to FloatingService by the back, tag and close paths, so this view has to
     * be created with that service as its context.
     */
    public EditView(Context context, Object passedItem) {
        super(context);

        this.context = context;

        // The layout is inflated into this view itself, which is why later lookups go through
        // container.
        LayoutInflater li = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        li.inflate(R.layout.template_edit_view, this, true);

        contentWatcher = new ContentTextWatcher();
        headerWatcher = new HeaderTextWatcher();

        AppSettings appSettings = AppSettings.getInstance(this.context);

        item = passedItem;

        dbHelper = CopyBeanRepository.getInstance(this.context);

        container = findViewById(R.id.edit_container);
        headerLayout = container.findViewById(R.id.template_edit_header);

        HorizontalScrollView tagContainerScroller = container.findViewById(R.id.tag_container_scroller);

        backButton = container.findViewById(R.id.back_from_edit);
        tagButton = container.findViewById(R.id.item_tag_click);
        colorButton = container.findViewById(R.id.edit_view_color_pick);
        saveButton = container.findViewById(R.id.editview_save);
        sendButton = container.findViewById(R.id.editview_send);

        contentText = container.findViewById(R.id.content_text);
        readOnlyText = container.findViewById(R.id.content_text_read_only);
        headerText = container.findViewById(R.id.header_text);

        RobotoTextView lastUpdated = container.findViewById(R.id.last_update);

        wordCountView = container.findViewById(R.id.word_count);

        ObservableScrollView parentScroller = container.findViewById(R.id.parentScroller);

        // Both fields use the size from the app settings; the header is set two sp larger below.
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, appSettings.getCalculatedTextSize(this.context));
        contentText.setTypeface(RobotoTextView.obtainTypeface(this.context, 18));
        contentText.removeTextChangedListener(contentWatcher);
        contentText.addTextChangedListener(contentWatcher);

        readOnlyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, appSettings.getCalculatedTextSize(this.context));

        // The header gets the same calculated size plus 2 sp.
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, appSettings.getCalculatedTextSize(this.context) + 2);
        headerText.setTypeface(RobotoTextView.obtainTypeface(this.context, 16));
        headerText.removeTextChangedListener(headerWatcher);
        headerText.addTextChangedListener(headerWatcher);

        // The content field always gets selection listeners; the header gets them only for
        // templates.
        bindSelectionListeners(contentText, parentScroller);

        refreshBackgroundColor();

        // The save button's tag marks edit mode ("edit_mode") and is null until enterEditMode
        // runs. exitEditMode reads item, so item must be assigned before this point.
        if (saveButton.getTag() == null) {

            // A template with a negative id has never been stored, so it opens straight in edit
            // mode with the keyboard. Every other item starts read-only.
            if (passedItem instanceof TemplateTextBean && ((TemplateTextBean) passedItem).getId() < 0) {
                enterEditMode(passedItem, saveButton);
            } else {
                exitEditMode(saveButton);
            }
        }

        // Copies have no header or tags, so those views are hidden.
        if (passedItem instanceof CopyBean) {

            setTag("copy_edit");

            tagButton.setVisibility(GONE);
            headerText.setVisibility(GONE);
            tagContainerScroller.setVisibility(GONE);

            // Type 2 content is HTML and is rendered as styled text instead of raw markup.
            if (((CopyBean) passedItem).getCopyItemType() == 2) {
                contentText.setText(CopyDatabase.fromHtml(((CopyBean) passedItem).getCopyText()));
            } else {
                contentText.setText(((CopyBean) passedItem).getCopyText());
            }

            // The "edited" label appears only when formatDate returns a value for the item's date.
            if (CopyDatabase.formatDate(((CopyBean) passedItem).getUpdatedOrCreateDate()) != null) {
                lastUpdated.setText(context.getString(R.string.edited, CopyDatabase.formatDate(((CopyBean) passedItem).getUpdatedOrCreateDate())));
                lastUpdated.setVisibility(VISIBLE);
            }

            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The 0 tells the close transition that a copy is closing; templates pass 1.
                    closeEditor(0);
                }
            });

            saveButton.setOnClickListener(new SaveClickListener());

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // saveCopy returns null when the content is blank, and then nothing is sent.
                    CopyBean bean = saveCopy();

                    if (bean != null) {
                        CopyDatabase.sendCopy(EditView.this.context, bean, true);
                    }
                }
            });
        } else if (passedItem instanceof TemplateTextBean) {

            setTag("note_edit");

            if (((TemplateTextBean) passedItem).getTemplateTextType() == 2) {
                contentText.setText(CopyDatabase.fromHtml(((TemplateTextBean) passedItem).getTemplateText()));
            } else {
                contentText.setText(((TemplateTextBean) passedItem).getTemplateText());
            }
            headerText.setText(((TemplateTextBean) passedItem).getTemplateTextHeader());
            bindSelectionListeners(headerText, parentScroller);

            if (CopyDatabase.formatDate(((TemplateTextBean) passedItem).getUpdatedOrCreateDate()) != null) {
                lastUpdated.setText(context.getString(R.string.edited, CopyDatabase.formatDate(((TemplateTextBean) passedItem).getUpdatedOrCreateDate())));
                lastUpdated.setVisibility(VISIBLE);
            }

            LinearLayout tagContainer = container.findViewById(R.id.tag_container);
            showTags(((TemplateTextBean) passedItem).getTagNameString(), tagContainer, tagContainerScroller);

            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeEditor(1);

                }
            });

            saveButton.setOnClickListener(new TemplateSaveListener());

            // Copies the current field text into the template before building the share view, so
            // that view sees unsaved edits. Plain content is trimmed here, unlike in saveTemplate.
            tagButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (((TemplateTextBean) item).getTemplateTextType() == 2) {
                        ((TemplateTextBean) item).setTemplateText(Html.toHtml(contentText.getEditableText()));
                    } else {
                        ((TemplateTextBean) item).setTemplateText(contentText.getText().toString().trim());
                    }

                    ((TemplateTextBean) item).setTemplateTextHeader(headerText.getText().toString().trim());

                    ((FloatingService) EditView.this.context).getBubbleView().transitionHelper.openView(
                            ((FloatingService) EditView.this.context).getBubbleView().clipView,
                            new TemplateShareBuilder().createView(EditView.this.context, (TemplateTextBean) item),
                            0);
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Null when both fields are empty, in which case nothing is sent.
                    TemplateTextBean bean = saveTemplate();

                    if (bean != null) {
                        CopyDatabase.sendTemplate(EditView.this.context, bean, true);
                    }
                }
            });
        }

        colorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays 0 if the item is neither bean type, so the palette opens with no
                // preselected color.
                int color = 0;

                if (passedItem instanceof CopyBean) {
                    color = ((CopyBean) passedItem).getColor();
                } else if (passedItem instanceof TemplateTextBean) {
                    color = ((TemplateTextBean) passedItem).getColor();
                }

                showColorPicker(color);
            }
        });

    }

    /**
     * passedItem is unused; the view to retag is always the save button. The try block sends any
     * failure to the crash logger instead of throwing.
     */
    private void enterEditMode(Object passedItem, View v) {
        try {
            // The click listeners check this tag, so the next save click saves instead of
            // re-entering edit mode.
            v.setTag("edit_mode");

            ((MaterialDesignIconsTextView) v).setText(R.string.material_icon_okcheck);

            headerText.setEnabled(true);
            readOnlyText.setVisibility(GONE);
            contentText.setVisibility(VISIBLE);

            contentText.requestFocus();

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard even though the field only just received focus.
            imm.showSoftInput(contentText, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Hides the editable field and shows the item's stored text, so it must run after the item's
     * text is current.
     */
    private void exitEditMode(MaterialDesignIconsTextView v) {
        headerText.setEnabled(false);
        contentText.setVisibility(GONE);
        readOnlyText.setVisibility(VISIBLE);

        if (item instanceof CopyBean) {
            if (((CopyBean) item).getCopyItemType() == 2) {
                readOnlyText.setText(CopyDatabase.fromHtml(((CopyBean) item).getCopyText()));
            } else {
                readOnlyText.setText(((CopyBean) item).getCopyText());
                // Only plain text is linkified; HTML content keeps the links its markup already
                // has.
                linkifyText(readOnlyText);
            }
        } else {
            if (((TemplateTextBean) item).getTemplateTextType() == 2) {
                readOnlyText.setText(CopyDatabase.fromHtml(((TemplateTextBean) item).getTemplateText()));
            } else {
                readOnlyText.setText(((TemplateTextBean) item).getTemplateText());
                linkifyText(readOnlyText);
            }
        }

        // Replaces the default link handling so taps open links through LinkTouchHandler.
        readOnlyText.setMovementMethod(new LinkTouchHandler());

        v.setText(R.string.material_icon_edit);

    }

    /**
     * Adds every link kind Linkify detects. A failure leaves the text without links.
     */
    public void linkifyText(TextView textView) {
        try {
            Linkify.addLinks(textView, Linkify.ALL);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Binds touch, click, long-click and scroll handling to one field. A template calls this twice
     * with the same scroll view, so the scroll listeners are chained.
     */
    private void bindSelectionListeners(SelectableTextView selectableTextView, final ObservableScrollView scrollView) {

        selectableTextView.setDefaultSelectionColor(0x40FF00FF);

        // listener to trigger text selection and show + position highlighter
        selectableTextView.setOnLongClickListener(new View.OnLongClickListener() {
            // Returns true to consume the long press, so the platform's own long-press handling
            // does not run.
            public boolean onLongClick(View v) {

                // On the first long press of a round, any selection in either field is cleared and
                // the main buttons come back.
                if (selectionFirstTap) {
                    // stop any other existing selections
                    resetSelection();

                    selectionFirstTap = false;
                }
                // store index of tapped character
                ((SelectableTextView) v).setSelection(((SelectableTextView) v).getOffsetForPosition(EditView.this.touchX, EditView.this.touchY));
                // expand selection to the word around the tapped character
                selectWordAt((SelectableTextView) v, EditView.this.touchX, EditView.this.touchY);

                // A one-pixel scroll fires onScrollChanged below, which positions and shows or
                // hides the new selection's handles.
                scrollView.scrollTo(scrollView.getScrollX(), scrollView.getScrollY() + 1);

                return true;
            }
        });

        // A plain tap drops every selection, restores the main buttons and moves the cursor to the
        // tapped character.
        selectableTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                resetSelection();

                // resetSelection just made the field unfocusable, so this lets the tap focus it
                // again.
                v.setFocusableInTouchMode(true);

                ((SelectableTextView) v).setSelection(((SelectableTextView) v).getOffsetForPosition(EditView.this.touchX, EditView.this.touchY));

            }
        });

        // store location of touch event
        selectableTextView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                EditView.this.touchX = (int) event.getX();
                EditView.this.touchY = (int) event.getY();

                // Returning false leaves the event unhandled, so the click and long-click
                // listeners still fire with these coordinates.
                return false;
            }
        });

        // Captured before the field is reassigned, so each new listener forwards to the one bound
        // before it.
        final ScrollListener previousListener = scrollListener;
        scrollView.setScrollViewListener(scrollListener = new ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
                // The field bound before this one keeps its handles positioned too.
                if (previousListener != null) {
                    previousListener.onScrollChanged(scrollView, x, y, oldX, oldY);
                }
                try {
                    // Any failure here, for example when the field has no selection handles, is
                    // swallowed by the catch below.
                    selectableTextView.selectionController.updateHandles();

                    int[] startCoordinates = new int[2];
                    selectableTextView.selectionController.startHandle.getLocationOnScreen(startCoordinates);

                    int[] endCoordinates = new int[2];
                    selectableTextView.selectionController.endHandle.getLocationOnScreen(endCoordinates);

                    int[] scrollCoordinates = new int[2];
                    scrollView.getLocationOnScreen(scrollCoordinates);

                    // both handles report no position on screen: show them
                    if (startCoordinates[1] == 0 && endCoordinates[1] == 0) {
                        selectableTextView.selectionController.startHandle.setVisibility(VISIBLE);
                        selectableTextView.selectionController.endHandle.setVisibility(VISIBLE);

                    } else {

                        // Example: a scroll view at screen y 100 that is 800 tall gives a boundary
                        // of 900. A start handle at y 880 that is 60 tall gives 880 + 30 = 910,
                        // which is at least 900, so that handle is hidden.
                        int bottomBoundary = scrollCoordinates[1] + scrollView.getMeasuredHeight();

                        // show the start handle only while it lies inside the scroll view
                        if (startCoordinates[1] <= scrollCoordinates[1] || startCoordinates[1] + selectableTextView.selectionController.startHandle.getMeasuredHeight() / 2 >= bottomBoundary) {
                            selectableTextView.selectionController.startHandle.setVisibility(GONE);
                        } else {
                            selectableTextView.selectionController.startHandle.setVisibility(VISIBLE);
                        }

                        // show the end handle only while it lies inside the scroll view
                        if (endCoordinates[1] <= scrollCoordinates[1] || endCoordinates[1] + selectableTextView.selectionController.endHandle.getMeasuredHeight() / 2 >= bottomBoundary) {
                            selectableTextView.selectionController.endHandle.setVisibility(GONE);
                        } else {
                            selectableTextView.selectionController.endHandle.setVisibility(VISIBLE);
                        }
                    }

                } catch (Exception e) {
                    // no need to do anything
                }
            }
        });
    }

    /**
     * Saves only when an item is bound and a focused field was edited. Any error is swallowed, so
     * a failed save is silent.
     */
    public void autoSave() {
        if (item != null && contentChanged) {
            try {
                if (item instanceof CopyBean) {
                    saveCopy();
                } else {
                    saveTemplate();
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Templates with a negative id go through insertNewTemplate. Others are updated when the
     * content or header is non-empty, untrimmed, so whitespace alone still saves. Returns null
     * when nothing was written.
     */
    public TemplateTextBean saveTemplate() {

        TemplateTextBean beanToReturn = null;

        /* check if it's new TemplateText to be inserted */
        if (((TemplateTextBean) item).getId() < 0) {
            // Its emptiness test trims, unlike the update branch.
            beanToReturn = insertNewTemplate();
        } else {
            /* Else, update an existing template text */

            String templateText;

            if (((TemplateTextBean) item).getTemplateTextType() == 2) {
                templateText = Html.toHtml(contentText.getEditableText());
            } else {
                templateText = contentText.getText().toString();
            }

            String headerText = this.headerText.getText().toString();

            // Only this test guards against empty data; when both fields are empty the stored row
            // stays as it was.
            if (!TextUtils.isEmpty(templateText) || !TextUtils.isEmpty(headerText)) {
                beanToReturn = (TemplateTextBean) item;
                beanToReturn.setTemplateText(templateText);
                beanToReturn.setTemplateTextHeader(headerText);

                dbHelper.updateTemplate(beanToReturn);

            }

        }

        return beanToReturn;
    }

    /**
     * Returns null without writing when both fields are blank after trimming. Otherwise it writes
     * the field text into the item, inserts it and links each of its tags to the new row id.
     */
    private TemplateTextBean insertNewTemplate() {
        TemplateTextBean beanToReturn = null;

        Editable textEditable = contentText.getText();
        Editable headerEditable = headerText.getText();

        // A null Editable counts as empty, so a null field does not block saving the other one.
        if ((textEditable == null || textEditable.toString().trim().equals(""))
                && (headerEditable == null || headerEditable.toString().trim().equals(""))) {

            // do nothing, empty returned
            return null;

        } else {

            TemplateTextBean t = ((TemplateTextBean) item);

            if (((TemplateTextBean) item).getTemplateTextType() == 2) {
                t.setTemplateText(Html.toHtml(contentText.getEditableText()));
            } else {
                t.setTemplateText(contentText.getText().toString());
            }

            t.setTemplateTextHeader(headerText.getText().toString());

            beanToReturn = t;

            // The id returned by the insert is used to link the tags.
            Long templateId = dbHelper.insertTemplate(beanToReturn);

            // insert the tags
            if (beanToReturn.getTagBeanList() != null) {
                // A null tag list means the template is inserted with no tag rows.
                for (TagBean tag : beanToReturn.getTagBeanList()) {
                    dbHelper.insertTemplateTag(templateId, tag.getTagId());
                }
            }
        }

        return beanToReturn;
    }

    /**
     * Starts the close animation for the given item kind and then refreshes the lists that show
     * that kind. The animation call sits outside the try, so it must not fail.
     */
    private void closeEditor(int itemType) {

        /* close animation */
        ((FloatingService) context).getBubbleView().transitionHelper.closeView(
                ((FloatingService) context).getBubbleView().clipView,
                itemType);

        // Refresh failures are ignored; the editor is already closing.
        try {
            // Copies refresh the bubble holder's list, if one exists, and the service's clip list.
            // Templates refresh the bubble menu's lists.
            if (item != null && item instanceof CopyBean) {
                /* refresh the copy lists */
                if (BubbleViewHolder.getInstance() != null) {
                    BubbleViewHolder.getInstance().getListAdapter().refresh();
                }
                ((FloatingService) context).getClipView().getListAdapter().refresh();
            } else {
                if (BubbleMenu.getInstance() != null) {
                    BubbleMenu.getInstance().getListAdapter().refresh();
                }
                ((FloatingService) context).getBubbleMenu().getListAdapter().refresh();
            }

        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Returns null and writes nothing when the content is empty or only whitespace. Otherwise it
     * stores the text (as HTML for type 2) on the item and updates its row.
     */
    public CopyBean saveCopy() {

        CopyBean beanToReturn = null;

        Editable textEditable = contentText.getText();

        // Copies have no header, so only the content decides whether to save.
        if (textEditable != null && !textEditable.toString().trim().equals("")) {

            ((CopyBean) item).setCopyText(((CopyBean) item).getCopyItemType() == 2
                    ? Html.toHtml(contentText.getEditableText()) : contentText.getText().toString());
            beanToReturn = (CopyBean) item;
            dbHelper.updateCopyBean(beanToReturn);
        }

        return beanToReturn;
    }

    /**
     * Shows one label for each tag name in the "||"-separated string, or hides the tag scroller
     * when there are none.
     */
    private void showTags(String tagNameString, LinearLayout tagContainer, HorizontalScrollView tagContainerScroller) {

        /* Remove all item view before adding tag layout to container */
        if (tagContainer.getChildCount() > 0) {
            // Clearing first keeps labels from an earlier call from being shown twice.
            tagContainer.removeAllViews();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        if (tagNameString != null && !tagNameString.trim().equals("")) {

            // Pattern.quote is needed because "|" means alternation in a regex. Example:
            // "work||home" gives the labels "work" and "home".
            String[] tags = tagNameString.split(Pattern.quote("||"));

            for (String tag : tags) {

                /* Add this tag to all tags of item */

                View tagLayout = inflater.inflate(R.layout.tags_textview, null);

                TextView label = tagLayout.findViewById(R.id.tag_text_view);
                label.setText(tag);

                tagContainer.addView(tagLayout);

            }

            // show the tags
            tagContainer.setVisibility(VISIBLE);
        } else {
            // hide empty tag container scroller
            tagContainerScroller.setVisibility(GONE);
        }
    }

    /**
     * A color of 0 means none was chosen, and the header falls back to white. The container is
     * always white. Both backgrounds must be GradientDrawables for the casts to work.
     */
    private void refreshBackgroundColor() {
        if (item != null) {
            if (item instanceof CopyBean) {
                // Also restores the item color after the selection toolbar has tinted the header
                // grey.
                if (((CopyBean) item).getColor() == 0) {
                    ((GradientDrawable) headerLayout.getBackground()).setColor(ContextCompat.getColor(context, R.color.cpb_white));
                } else {
                    ((GradientDrawable) headerLayout.getBackground()).setColor(((CopyBean) item).getColor());
                }
            } else {
                if (((TemplateTextBean) item).getColor() == 0) {
                    ((GradientDrawable) headerLayout.getBackground()).setColor(ContextCompat.getColor(context, R.color.cpb_white));
                } else {
                    ((GradientDrawable) headerLayout.getBackground()).setColor(((TemplateTextBean) item).getColor());
                }
            }

            ((GradientDrawable) container.getBackground()).setColor(ContextCompat.getColor(context, R.color.cpb_white));

        }

    }

    /**
     * Expands a touch into the word around it: it scans back to the character after the previous
     * whitespace, then forward to the next whitespace or the end. Example: "hello world" touched
     * at offset 7 stops back at 5 (a space), giving start 6, and runs forward to 11, so "world" is
     * selected.
     */
    private void selectWordAt(SelectableTextView textView, int x, int y) {
        // Start and end both begin at the touched character's offset.
        int start = textView.getTouchOffset(x, y);
        int end = start;

        // find out the space just before, if there's none, move on

        while (true) {
            if (start < 0) {
                start = 0;
                break;
            }

            try {

                if (start >= textView.getText().length()) {
                    // A touch past the end is pulled back two characters, onto the last word.
                    start = textView.getText().length() - 2;
                }

                Character charAtStart = textView.getText().charAt(start);

                if (Character.isSpaceChar(charAtStart) || Character.isWhitespace(charAtStart)) {
                    start++;
                    break;
                }

                start--;

            } catch (Exception e) {
                // If reading a character fails, for example on empty text, the start falls back to
                // the touch offset.
                start = textView.getTouchOffset(x, y);
                break;
            }

        }

        while (true) {
            if (end < 0) {
                end = 0;
                break;
            }

            try {

                // if out of range, end at the last character of text
                if (end >= textView.getText().length()) {
                    // Reaching the end of the text selects through the last character.
                    end = textView.getText().length();
                    break;
                }

                Character charAtEnd = textView.getText().charAt(end);

                if (Character.isSpaceChar(charAtEnd) || Character.isWhitespace(charAtEnd)) {
                    break;
                }

                end++;

            } catch (Exception e) {
                // on failure, just highlight a few chars after the start
                end = start + 5;
                // If reading fails while scanning forward, the end is set five characters past the
                // start.
                break;
            }

        }

        // if text highlighting is not successful, abort
        if (start > -1) {

            // The range is applied only when the start is not negative, and the selection toolbar
            // opens with it.
            textView.selectRange(start, end);

            showSelectionToolbar(textView);
        }

    }

    /**
     * Ends one field's selection and brings back the main buttons.
     */
    private void endSelection(SelectableTextView textView) {
        textView.clearSelection();
        showMainButtons();

    }

    /**
     * Clears the selection in both fields and makes them unfocusable. A later tap makes a field
     * focusable again. Errors are ignored.
     */
    private void resetSelection() {
        try {
            if (contentText != null) {
                contentText.clearSelection();
                // Dropping focus here means a tap on the other field is needed to focus it again.
                contentText.setFocusable(false);
            }

            if (headerText != null) {
                headerText.clearSelection();
                headerText.setFocusable(false);
            }

            showMainButtons();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Restores the normal header buttons and hides the selection toolbar. The tag button is shown
     * only for templates.
     */
    private void showMainButtons() {
        try {

            if (item != null) {
                backButton.setVisibility(VISIBLE);
                if (item instanceof CopyBean) {
                    tagButton.setVisibility(GONE);
                } else {
                    tagButton.setVisibility(VISIBLE);
                }
                colorButton.setVisibility(VISIBLE);
                saveButton.setVisibility(VISIBLE);
                sendButton.setVisibility(VISIBLE);

                selectAllButton.setVisibility(GONE);
                selectCopyButton.setVisibility(GONE);
                selectPasteButton.setVisibility(GONE);
                selectCloseButton.setVisibility(GONE);
                selectDeleteButton.setVisibility(GONE);
                selectSendButton.setVisibility(GONE);

                // Cleared so that showSelectionToolbar looks the buttons up again the next time it
                // opens.
                selectAllButton = null;
                selectCopyButton = null;
                selectPasteButton = null;
                selectCloseButton = null;
                selectDeleteButton = null;
                selectSendButton = null;

                refreshBackgroundColor();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Hides the main buttons, shows the six selection buttons and points them all at the given
     * field through one shared listener.
     */
    private void showSelectionToolbar(final SelectableTextView textView) {
        tagButton.setVisibility(GONE);
        colorButton.setVisibility(GONE);
        saveButton.setVisibility(GONE);
        backButton.setVisibility(GONE);
        sendButton.setVisibility(GONE);

        selectAllButton = container.findViewById(R.id.text_select_all);

        selectCopyButton = container.findViewById(R.id.text_select_copy);

        selectPasteButton = container.findViewById(R.id.text_select_paste);

        selectCloseButton = container.findViewById(R.id.text_select_close);

        selectDeleteButton = container.findViewById(R.id.text_select_delete);

        selectSendButton = container.findViewById(R.id.text_select_send);

        selectAllButton.setVisibility(VISIBLE);
        selectCopyButton.setVisibility(VISIBLE);
        selectPasteButton.setVisibility(VISIBLE);
        selectCloseButton.setVisibility(VISIBLE);
        selectDeleteButton.setVisibility(VISIBLE);
        selectSendButton.setVisibility(VISIBLE);

        // One listener instance is reused; only its target field changes between selections.
        if (selectionListener == null) {
            selectionListener = new SelectionActionListener();
        }
        selectionListener.setTargetView(textView);

        selectAllButton.setOnClickListener(selectionListener);
        selectCopyButton.setOnClickListener(selectionListener);
        selectPasteButton.setOnClickListener(selectionListener);
        selectCloseButton.setOnClickListener(selectionListener);
        selectDeleteButton.setOnClickListener(selectionListener);
        selectSendButton.setOnClickListener(selectionListener);

        ((GradientDrawable) headerLayout.getBackground()).setColor(ContextCompat.getColor(context, R.color.main_color_grey_400));

        // Resetting this means the next long press clears earlier selections first.
        selectionMode = true;

        selectionFirstTap = true;
    }

    /**
     * Handles the selection toolbar for whichever field setTargetView last named.
     */
    private class SelectionActionListener implements OnClickListener {

        SelectableTextView targetView;

        /**
         * Must be called before the buttons are clicked, since onClick uses targetView.
         */
        void setTargetView(SelectableTextView textView) {
            targetView = textView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Selects the whole text; the toolbar stays open.
                case R.id.text_select_all:
                    targetView.clearSelection();
                    targetView.selectRange(0, targetView.getText().length());
                    break;
                case R.id.text_select_copy:
                    // Copies the selected text when there is any, then closes the toolbar and
                    // always shows the copied toast.
                    if (targetView.getCursorSelection().getSelectedText() != null) {
                        CopyDatabase.copyToClipboard(context, targetView.getCursorSelection().getSelectedText().toString());
                    }

                    endSelection(targetView);

                    CopyDatabase.showToast(context, context.getString(R.string.text_copied_to_clipboard));

                    break;
                case R.id.text_select_paste:
                    // The selection ends may arrive in either order, so they are sorted and
                    // clamped to the text. Example: start 8 and end 3 replace characters 3 to 8
                    // with the clipboard text.
                    int pasteStart = targetView.getCursorSelection().getStart();
                    int pasteEnd = targetView.getCursorSelection().getEnd();
                    int from = Math.min(pasteStart, pasteEnd);
                    int to = Math.max(pasteStart, pasteEnd);

                    if (from < 0)
                        from = 0;

                    if (to > targetView.getText().length()) {
                        to = targetView.getText().length();
                    }

                    if (context != null) {
                        targetView.getText().replace(from, to, CopyDatabase.getClipboardText(context));

                        endSelection(targetView);

                    }
                    break;
                case R.id.text_select_close:
                    if (selectionMode) {
                        endSelection(targetView);

                        selectionMode = false;
                    }
                    break;
                case R.id.text_select_delete:
                    int deleteStart = targetView.getCursorSelection().getStart();
                    int deleteEnd = targetView.getCursorSelection().getEnd();
                    int start = Math.min(deleteStart, deleteEnd);
                    int end = Math.max(deleteStart, deleteEnd);

                    if (start < 0)
                        start = 0;

                    if (end > targetView.getText().length()) {
                        end = targetView.getText().length();
                    }

                    // An empty range means nothing to delete, but the toolbar still closes.
                    if (start != end) {
                        targetView.getText().replace(start, end, "");
                    }

                    endSelection(targetView);

                    break;
                case R.id.text_select_send:
                    CharSequence textStr = targetView.getCursorSelection().getSelectedText();

                    // The selected text is sent as a new, unsaved TemplateTextBean. An empty
                    // selection only closes the toolbar.
                    if (textStr != null && !textStr.toString().equals("")) {
                        TemplateTextBean textBean = new TemplateTextBean();
                        textBean.setTemplateText(textStr.toString());

                        endSelection(targetView);

                        CopyDatabase.sendTemplate(context, textBean, true);
                    } else {
                        endSelection(targetView);
                    }

                    break;
            }
        }
    }

    /**
     * Opens a palette dialog with the given color preselected. A picked swatch calls
     * onColorSelected, which also dismisses the dialog.
     */
    private void showColorPicker(int selectedColor) {

        int[] mColors = ColorPalettes.getColors(context);

        View view = LayoutInflater.from(context).inflate(R.layout.calendar_color_picker_dialog, null);
        ProgressBar progress = view.findViewById(android.R.id.progress);
        ColorPickerPalette palette = view.findViewById(R.id.color_picker);

        // This view is passed as the listener, so a picked color comes back to onColorSelected.
        palette.init(ScreenUtils.isLargeScreen(context) ? 1 : 2, 4, EditView.this);
        progress.setVisibility(GONE);
        palette.drawPalette(mColors, selectedColor);
        palette.setVisibility(VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_color);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        colorDialog = builder.create();

        // The dialog is prepared for display from the service context through
        // CopyDatabase.prepareOverlayDialog.
        CopyDatabase.prepareOverlayDialog(context, colorDialog);

        try {
            // If showing the overlay raises a SecurityException, overlay permission is requested
            // and no dialog appears.
            colorDialog.show();
        } catch (SecurityException se) {
            CopyDatabase.requestOverlayPermission(context);
        }
    }

    /**
     * Stores the picked color on the item and recolors the header before closing the picker.
     */
    @Override
    public void onColorSelected(int color) {

        // Copies always have a stored row, so their color is written immediately.
        if (item instanceof CopyBean) {
            ((CopyBean) item).setColor(color);
            dbHelper.updateCopyBean(((CopyBean) item));
        } else if (item instanceof TemplateTextBean) {
            ((TemplateTextBean) item).setColor(color);
            /* unsaved template: set color without writing to db */
            if (((TemplateTextBean) item).getId() != -1) {
                // A template with id -1 keeps the color only on the bean.
                dbHelper.updateTemplate(((TemplateTextBean) item));
            }
        }

        refreshBackgroundColor();

        // colorDialog is null if the picker was never opened.
        if (colorDialog != null) {
            colorDialog.dismiss();
        }

    }

    /**
     * Counts words in the item's stored text, not in the field, so the watchers must update the
     * item first. For templates the header is appended after a space. Example: "Hi  there" plus
     * header "all" gives 3 words.
     */
    private void updateWordCount() {

        try {
            if (wordCountView != null && item != null) {
                StringBuilder textSb = new StringBuilder();
                if (item instanceof CopyBean) {
                    if (((CopyBean) item).getCopyItemType() == 2) {
                        textSb.append(CopyDatabase.fromHtml(((CopyBean) item).getCopyText()));
                    } else {
                        textSb.append((((CopyBean) item).getCopyText()));
                    }
                } else {
                    if (((TemplateTextBean) item).getTemplateTextType() == 2) {
                        textSb.append(CopyDatabase.fromHtml(((TemplateTextBean) item).getTemplateText()));
                    } else {
                        textSb.append(((TemplateTextBean) item).getTemplateText());
                    }
                    textSb.append(" ");
                    textSb.append(((TemplateTextBean) item).getTemplateTextHeader());
                }

                // TextUtils.isEmpty accepts the builder directly, since it is a CharSequence.
                if (TextUtils.isEmpty(textSb)) {
                    wordCountView.setText(context.getString(R.string.word_count, 0));
                } else {
                    String textStr = textSb.toString().trim();
                    // Splitting on runs of whitespace counts words. Trimming first avoids an empty
                    // first piece from leading whitespace.
                    int wordCount = textStr.isEmpty() ? 0 : textStr.split("\\s+").length;

                    wordCountView.setText(context.getString(R.string.word_count, wordCount));
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * For copies, the first click enters edit mode and the second saves and closes the editor.
     */
    private class SaveClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // A null tag means enterEditMode has not run on this button yet.
            if (v.getTag() == null) {
                enterEditMode(item, v);
            } else {
                saveCopy();
                closeEditor(0);
            }
        }
    }

    /**
     * For templates, the first click enters edit mode. The second click shows an error if both
     * fields are empty; otherwise it saves and closes.
     */
    private class TemplateSaveListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                /* Not in edit mode yet, change it to edit mode */

                enterEditMode(item, v);
            } else {
                /* Template item clicked on save, try to save to db */
                CopyDatabase.hideKeyboard(context, v);

                Editable content = contentText.getText();
                Editable header = headerText.getText();

                // Unlike insertNewTemplate, this check does not trim, so whitespace-only text
                // passes and reaches saveTemplate.
                if ((content == null || content.toString().equals(""))
                        && (header == null || header.toString().equals(""))) {
                    CopyDatabase.showToast(context, context.getString(R.string.empty_save_err_msg));
                } else {

                    saveTemplate();

                    // close editor after saving
                    closeEditor(1);
                }
            }
        }
    }

    /**
     * Maps touches on the read-only text to link spans. A press highlights the link and a release
     * opens it. It returns true for every event, so the read-only text does no other touch
     * scrolling or selection.
     */
    private class LinkTouchHandler extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // The touch point is moved into the text layout's coordinates: padding is
                // subtracted here and scroll is added next.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                // Adding the scroll offset maps the point onto text that has scrolled out of view.
                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // A span covering exactly this offset counts as a hit.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        // The cast assumes the clickable span is a URLSpan, as Linkify creates.
                        String webAddress = ((URLSpan) link[0]).getURL();

                        if (!TextUtils.isEmpty(webAddress)) {

                            UrlSpanCustom urlSpanCustom = new UrlSpanCustom(webAddress);
                            urlSpanCustom.onClick(widget);

                        }

                        if (context != null && context instanceof Service) {
                            ((FloatingService) context).getBubbleView().minimize();
                        }
                    } else {
                        // On press, the link's text is selected so it shows as highlighted until
                        // release.
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }
                } else {
                    Selection.removeSelection(buffer);
                }
                return true;
            }

            // All other actions are consumed as well.
            return true;
        }
    }

    /**
     * Opens its URL with ACTION_VIEW through the widget's context instead of the default URLSpan
     * click.
     */
    @SuppressLint("ParcelCreator")
    private class UrlSpanCustom extends URLSpan {

        UrlSpanCustom(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {

            Uri uri = Uri.parse(getURL());
            Context context = widget.getContext();

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    uri);
            // Tags the intent with this app's package name through the Browser extra.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

            // NEW_TASK is required because the view's context here is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app on the device handles the link's scheme: nothing opens.
            }

        }
    }

    /**
     * Copies each header change into the template and recounts words. The item is marked changed
     * only when the header has focus.
     */
    private class HeaderTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (item instanceof TemplateTextBean) {
                    ((TemplateTextBean) item).setTemplateTextHeader(s.toString());
                    updateWordCount();
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The focus check ignores header text set by code.
            if (headerText != null && headerText.hasFocus()) {
                contentChanged = true;
            }
        }
    }

    /**
     * Copies each content change into the item and recounts words. It marks the item changed only
     * when the content field has focus.
     */
    private class ContentTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {

                // HTML items (type 2) receive the field as HTML again, so a bean written without
                // going through the save paths keeps its markup.
                if (item instanceof CopyBean) {
                    ((CopyBean) item).setCopyText(((CopyBean) item).getCopyItemType() == 2 ? Html.toHtml(contentText.getEditableText()) : s.toString());
                } else if (item instanceof TemplateTextBean) {
                    ((TemplateTextBean) item).setTemplateText(((TemplateTextBean) item).getTemplateTextType() == 2 ? Html.toHtml(contentText.getEditableText()) : s.toString());
                }

                // Runs after the item is updated, since the count reads the item's text.
                updateWordCount();
            } catch (Exception e) {
                // do nothing
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The focus check keeps programmatic setText calls from triggering autoSave.
            if (contentText != null && contentText.hasFocus()) {
                contentChanged = true;
            }
        }
    }

}
