/*
 * Shows one saved item in an activity: either a clipboard copy (CopyBean) or a template
 * (TemplateTextBean), held in the shared field data. Every other method reads and writes that
 * field. onCreate takes the item from the intent or from saved state, and bindData draws it into
 * the toolbar header and the two text fields. The save button works in two steps. The first tap
 * switches from read-only view mode to edit mode and marks the button's tag. The next tap writes
 * the text to ClipboardDatabase, posts an EventBus reload message and finishes. Text watchers copy
 * each edit into data and refresh the word count. The colour picker and the tag dialog change data
 * and then redraw the screen through bindData or reload.
 */
package com.cv.valtenix.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.valtenix.app.BusEvents;
import com.valtenix.app.DeviceUtils;
import com.valtenix.app.EventMessages;
import com.valtenix.app.InterstitialAdManager;
import com.valtenix.app.R;
import com.valtenix.app.TagEditFragment;
import com.cv.valtenix.calendarstock.ColorPickerPalette;
import com.cv.valtenix.calendarstock.ColorSwatch;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.dialog.BaseDialogFragment;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.font.RobotoTextView;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;

import org.greenrobot.eventbus.EventBus;

import java.util.regex.Pattern;

/**
 * Implements the dialog listeners so that the tag dialog opened by openAddTagDialog reports back
 * through onTagDialogSaved and onTagDialogCancelled.
 */
public class EditViewActivity extends AppCompatActivity implements BaseDialogFragment.ConfirmListener, BaseDialogFragment.CancelListener {
    private Context context;
    /**
     * The item on screen: a CopyBean or a TemplateTextBean, checked with instanceof in shared
     * paths. reload, openAddTagDialog and SaveTemplateClick cast it straight to TemplateTextBean,
     * so they expect a template.
     */
    private Object data;
    private EditText contentText;
    private EditText headerText;

    private AlertDialog colorDialog;
    private ActionBar actionBar;
    private ViewGroup headerView;
    private Toolbar toolbar;
    private ColorPickerPalette colorPicker;
    private ProgressBar progressBar;
    private int[] palette;
    private int selectedColor;
    /**
     * Kept so onBackPressed can close an open tag dialog instead of leaving, and so onCreate can
     * reattach listeners after the activity is recreated.
     */
    private BaseDialogFragment tagDialog;
    private RobotoTextView wordCountView;
    private View mainLayout;
    private AppSettings settings;
    public InterstitialAdManager interstitialAdManager;
    /**
     * Single watcher instances, so bindData can remove a watcher before adding it; repeated binds
     * then leave one watcher per field.
     */
    private ContentWatcher contentWatcher;
    private HeaderWatcher headerWatcher;

    /**
     * Makes both fields unfocusable so the keyboard cannot edit them, lets links respond to taps,
     * and shows the edit icon. The button's tag is left untouched, so while it is null the next
     * tap enters edit mode.
     */
    private void showViewMode(MaterialDesignIconsTextView button) {
        contentText.setFocusable(false);
        contentText.setLinksClickable(true);

        headerText.setFocusable(false);
        headerText.setLinksClickable(true);

        button.setText(R.string.material_icon_edit);
    }

    /**
     * For an unsaved template, rebuilds the tag-name string from the tag list: tags A and B give
     * "A||B||", which showTags splits back into A and B. For a stored template, it reloads the row
     * by id and redraws the screen.
     */
    private void reload(ReloadTrigger trigger) {
        // an id of -1 marks a template that is not stored yet
        if (((TemplateTextBean) data).getId() == -1) {
            StringBuilder sb = new StringBuilder();
            if (((TemplateTextBean) data).getTagBeanList() != null) {

                for (TagBean tag : ((TemplateTextBean) data).getTagBeanList()) {
                    sb.append(tag.getTagName());
                    sb.append("||");
                }
            }
            ((TemplateTextBean) data).setTagNameString(sb.toString());
            if (data != null) bindData(data);
        } else {
            TemplateTextBean loaded = ClipboardDatabase.getInstance().getTemplateById(((TemplateTextBean) data).getId());
            // Copies the text now in the fields into the freshly loaded bean. bindData's fillTexts
            // then writes the typed text back rather than the stored text, so edits survive the
            // reload. readTextsInto does nothing when loaded is null.
            readTextsInto(loaded);
            if (loaded != null) bindData(loaded);
            // If the database lookup returned null, data becomes null here.
            data = loaded;
        }

    }

    /**
     * Wires the whole screen to r: fonts, sizes, watchers, background colour, texts, tags and the
     * header buttons. It is called from onCreate, reload and the colour picker, so every step here
     * must tolerate running again on the same views.
     */
    private void bindData(Object r) {
        final MaterialDesignIconsTextView addTagImg = (MaterialDesignIconsTextView) headerView.findViewById(R.id.item_tag_click);
        final MaterialDesignIconsTextView saveBtn = (MaterialDesignIconsTextView) headerView.findViewById(R.id.editview_save);
        final MaterialDesignIconsTextView sendTxt = (MaterialDesignIconsTextView) headerView.findViewById(R.id.editview_send);
        final MaterialDesignIconsTextView pickColor = (MaterialDesignIconsTextView) headerView.findViewById(R.id.edit_view_color_pick);
        RobotoTextView updated = (RobotoTextView) findViewById(R.id.last_update);


        contentText = (EditText) findViewById(R.id.content_text);
        headerText = (EditText) findViewById(R.id.header_text);
        wordCountView = (RobotoTextView) findViewById(R.id.word_count);

        contentText.setTypeface(RobotoTextView.getTypeface(context, RobotoTextView.ROBOTO_REGULAR));
        headerText.setTypeface(RobotoTextView.getTypeface(context, RobotoTextView.ROBOTO_MEDIUM));

        // The header text is set 2sp larger than the content text, both based on the size from
        // AppSettings.
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getCalculatedTextSize(context));
        // Removing first keeps one watcher per field across repeated binds. Once a watcher is
        // attached, fillTexts below fires it, and it writes the same text back into data.
        contentText.removeTextChangedListener(contentWatcher);
        contentText.addTextChangedListener(contentWatcher);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getCalculatedTextSize(context) + 2);
        headerText.removeTextChangedListener(headerWatcher);
        headerText.addTextChangedListener(headerWatcher);

        HorizontalScrollView tagScroller = (HorizontalScrollView) findViewById(R.id.tag_container_scroller);
        if (r instanceof CopyBean) {
            CopyBean copyBean = ((CopyBean) r);

            // A colour of 0 is drawn as cpb_white. Any other value is used as a colour for the
            // toolbar, page and header background.
            if (copyBean.getColor() == 0) {
                toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.cpb_white));
                mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.cpb_white));
                // The header layout's background must be a GradientDrawable, or this cast throws
                // ClassCastException.
                GradientDrawable drawable = (GradientDrawable) headerView.getBackground();
                drawable.setColor(ContextCompat.getColor(context, R.color.cpb_white));
            } else {
                toolbar.setBackgroundColor(copyBean.getColor());
                mainLayout.setBackgroundColor(copyBean.getColor());
                GradientDrawable drawable = (GradientDrawable) headerView.getBackground();
                drawable.setColor(copyBean.getColor());
            }

            // Copies have no tags or header: the tag button, header field and tag row are hidden.
            addTagImg.setVisibility(View.GONE);
            fillTexts(r);
            headerText.setVisibility(View.GONE);
            // The "edited" label is set only when formatShortDate returns a value; otherwise the
            // label keeps whatever visibility the layout gives it.
            if (AppUtils.formatShortDate(copyBean.getUpdatedOrCreateDate()) != null) {
                updated.setText(context.getString(R.string.edited, AppUtils.formatShortDate(copyBean.getUpdatedOrCreateDate())));
                updated.setVisibility(View.VISIBLE);
            }
            if (tagScroller != null) tagScroller.setVisibility(View.GONE);

            saveBtn.setOnClickListener(new SaveCopyClick());
            // Send saves first and shares only when saveCopy returns a bean, which needs non-blank
            // content.
            sendTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CopyBean bean = new SaveCopyClick().saveCopy();
                    if (bean != null) {
                        AppUtils.shareItem(context, bean, false);
                    }
                }
            });

        } else if (r instanceof TemplateTextBean) {

            final TemplateTextBean templateText = ((TemplateTextBean) r);

            if (templateText.getColor() == 0) {
                toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.cpb_white));
                mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.cpb_white));
                GradientDrawable drawable = (GradientDrawable) headerView.getBackground();
                drawable.setColor(ContextCompat.getColor(context, R.color.cpb_white));
            } else {
                toolbar.setBackgroundColor(templateText.getColor());
                mainLayout.setBackgroundColor(templateText.getColor());
                GradientDrawable drawable = (GradientDrawable) headerView.getBackground();
                drawable.setColor(templateText.getColor());
            }

            saveBtn.setOnClickListener(new SaveTemplateClick());
            fillTexts(r);
            if (AppUtils.formatShortDate(templateText.getUpdatedOrCreateDate()) != null) {
                updated.setText(context.getString(R.string.edited, AppUtils.formatShortDate(templateText.getUpdatedOrCreateDate())));
                updated.setVisibility(View.VISIBLE);
            }

            LinearLayout container = (LinearLayout) findViewById(R.id.tag_container);
            // The tag row is built from the "||"-joined tag names held by the template.
            showTags(templateText.getTagNameString(), container, tagScroller);

            addTagImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAddTagDialog();
                }
            });

            sendTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares only if saveTemplate returned a bean. For a new template,
                    // saveNewTemplate gives null when both fields are blank.
                    TemplateTextBean bean = new SaveTemplateClick().saveTemplate();
                    if (bean != null) {
                        AppUtils.shareItem(context, bean, false);

                    }
                }
            });
        }

        pickColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for 1500 ms after a tap, so a quick second tap cannot
                // open another colour dialog.
                pickColor.setEnabled(false);
                showColorPicker();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pickColor.setEnabled(true);
                    }
                }, 1500);

            }
        });

        // A null tag means edit mode was never entered. Once enterEditMode has set the tag, later
        // rebinds (after a colour pick or the tag dialog) keep the editing state and skip view
        // mode and linkifying.
        if (saveBtn.getTag() == null) {
            // A template with a negative id has not been stored yet, so it opens straight into
            // edit mode.
            if (r instanceof TemplateTextBean && ((TemplateTextBean) r).getId() < 0) {
                enterEditMode(r, saveBtn);
            } else {
                showViewMode(saveBtn);

                // Links are added only for items whose type is not 2. Type 2 content is set from
                // HTML by fillTexts. Any exception from Linkify is logged to Crashlytics instead
                // of stopping the bind.
                if (r instanceof CopyBean && ((CopyBean) r).getCopyItemType() != 2) {
                    try {
                        Linkify.addLinks(contentText, Linkify.ALL);
                        Linkify.addLinks(headerText, Linkify.ALL);

                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                if (r instanceof TemplateTextBean && ((TemplateTextBean) r).getTemplateTextType() != 2) {
                    try {
                        Linkify.addLinks(contentText, Linkify.ALL);
                        Linkify.addLinks(headerText, Linkify.ALL);

                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Switches to editing. The "edit_mode" tag is what the save listeners and bindData test. Both
     * fields become focusable with links off, focus moves to the content, and the soft keyboard is
     * requested for it.
     */
    private void enterEditMode(Object r, View button) {

        button.setTag("edit_mode");
        ((MaterialDesignIconsTextView) button).setText(R.string.material_icon_okcheck);

        headerText.setClickable(true);
        headerText.setFocusable(true);
        headerText.setFocusableInTouchMode(true);
        headerText.setLinksClickable(false);

        contentText.setClickable(true);
        contentText.setFocusable(true);
        contentText.setFocusableInTouchMode(true);
        contentText.requestFocus();
        contentText.setLinksClickable(false);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(contentText, InputMethodManager.SHOW_IMPLICIT);

    }

    /**
     * Fills the tag row with one inflated tags_textview per tag name. Existing children are
     * removed first, so repeated calls do not duplicate the tags. The scroller is shown first and
     * hidden again when the string is null or blank.
     */
    private void showTags(String tagsString, LinearLayout container, HorizontalScrollView tagScroller) {
        if (container.getChildCount() > 0) container.removeAllViews();

        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tagScroller.setVisibility(View.VISIBLE);

        if (tagsString == null || tagsString.trim().equals(""))
            tagScroller.setVisibility(View.GONE);
        else {
            // Pattern.quote is needed because "|" means alternation in a regex. An unquoted "||"
            // matches the empty string and would split between every character. Trailing empty
            // parts are dropped by split, so "A||B||" gives two tags.
            String[] tags = tagsString.split(Pattern.quote("||"));
            for (String t : tags) {
                View view = li.inflate(R.layout.tags_textview, null);
                ((TextView) view.findViewById(R.id.tag_text_view)).setText(t);
                container.addView(view);
            }
            container.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Save and send behaviour for templates. It writes the field text into data, and HTML is used
     * when the template type is 2.
     */
    private class SaveTemplateClick implements View.OnClickListener {

        /**
         * Returns the saved bean, or null when a new template is blank. Stored templates (id 0 or
         * more) are overwritten in place through saveTemplateItem with the current field text.
         */
        public TemplateTextBean saveTemplate() {

            TemplateTextBean r = null;
            if (((TemplateTextBean) data).getId() < 0) {
                r = saveNewTemplate();

            } else {
                String updatedText;
                if (((TemplateTextBean) data).getTemplateTextType() == 2) {
                    updatedText = Html.toHtml(contentText.getEditableText());
                } else {
                    updatedText = contentText.getText().toString();
                }
                String updatedHeader = headerText.getEditableText().toString();

                r = (TemplateTextBean) data;
                r.setTemplateText(updatedText);
                r.setTemplateTextHeader(updatedHeader);
                ClipboardDatabase.getInstance().saveTemplateItem(r);
            }

            return r;

        }

        /**
         * Returns null when both content and header are null or only whitespace: content "  " with
         * header "" gives null. Otherwise it stores the template, then links each of its tags to
         * the id returned by saveTemplate.
         */
        public TemplateTextBean saveNewTemplate() {
            CharSequence contentVal = contentText.getText();
            CharSequence headerVal = headerText.getText();

            if ((contentVal == null || (contentVal != null && contentVal.toString().trim().equals("")))
                    && (headerVal == null || (headerVal != null && headerVal.toString().trim().equals("")))) {
                return null;

            } else {
                TemplateTextBean r = (TemplateTextBean) data;
                if (((TemplateTextBean) data).getTemplateTextType() == 2) {
                    r.setTemplateText(Html.toHtml(contentText.getEditableText()));
                } else {
                    r.setTemplateText(contentText.getText().toString());
                }

                r.setTemplateTextHeader(headerText.getText().toString());

                Long newId = ClipboardDatabase.getInstance().saveTemplate(r);
                if (r.getTagBeanList() != null) {
                    for (TagBean t : r.getTagBeanList()) {
                        ClipboardDatabase.getInstance().addTagToTemplate(newId, t.getTagId());
                    }
                }

                return r;
            }
        }

        @Override
        public void onClick(View v) {
            // The first tap enters edit mode; later taps save.
            if (v.getTag() == null) {
                enterEditMode(data, v);
            } else {
                CharSequence contentVal = contentText.getText();
                CharSequence headerVal = headerText.getText();

                // This check does not trim, unlike saveNewTemplate. Text made only of spaces
                // passes here, and for a new template saveNewTemplate then returns null without
                // storing anything.
                if ((contentVal == null || (contentVal != null && contentVal.toString().equals("")))
                        && (headerVal == null || (headerVal != null && headerVal.toString().equals("")))) {
                    AppUtils.showSnackbar(context, context.getString(R.string.empty_save_err_msg));
                } else {
                    saveTemplate();
                    // The reload event tells the list screen which kind of item was edited. It is
                    // posted before finish.
                    if (data != null && data instanceof CopyBean) {
                        EventBus.getDefault().post(new EventMessages.ReloadMessage(BusEvents.ReloadEvent.ACTIVITY_CLIPBOARD_RELOAD_EDITED_POSITION));

                    } else {
                        EventBus.getDefault().post(new EventMessages.ReloadMessage(BusEvents.ReloadEvent.ACTIVITY_NOTES_RELOAD_EDITED_POSITION));
                    }

                    ((Activity) context).finish();
                    // The interstitial manager is asked to show an ad only after finish has been
                    // requested, and only when a manager exists.
                    if (interstitialAdManager == null) return;
                    interstitialAdManager.shouldShowInterstitial();

                }
            }
        }
    }

    /**
     * Opens the tag editor for the current template. The on-screen text is copied into data first,
     * so the reload run by either dialog callback does not lose typing. The dialog is shown under
     * AppUtils.dialogType, the tag onCreate uses to find it again.
     */
    private void openAddTagDialog() {
        readTextsInto(data);
        Bundle b = new Bundle();
        b.putLong("id", ((TemplateTextBean) data).getId());
        b.putBoolean("EXTRA_INFO", true);
        // The folders already picked for an unsaved template; the dialog returns the new picks.
        b.putSerializable("tags", new java.util.HashSet<TagBean>(((TemplateTextBean) data).getTagBeanList()));

        tagDialog = new BaseDialogFragment.Builder(context)
                .setTitle(R.string.add_tag).setPositiveText(R.string.ok).setCancelListener(this).setConfirmListener(this)
                .setContent(TagEditFragment.class, b).build();

        tagDialog.show(getSupportFragmentManager(), AppUtils.dialogType);

    }

    /**
     * Writes a bean's stored text into the fields, turning type 2 text from HTML with
     * Html.fromHtml. Templates with id -1 are skipped, so a rebind leaves an unsaved template's
     * typed text in place. Copies only fill the content field, since their header is hidden.
     */
    private void fillTexts(Object r) {
        if (r instanceof TemplateTextBean && ((TemplateTextBean) r).getId() != -1) {
            if (((TemplateTextBean) r).getTemplateTextType() == 2) {
                contentText.setText(Html.fromHtml(((TemplateTextBean) r).getTemplateText()));
            } else {
                contentText.setText(((TemplateTextBean) r).getTemplateText());
            }
            headerText.setText(((TemplateTextBean) r).getTemplateTextHeader());
        }


        if (r instanceof CopyBean) {
            if (((CopyBean) r).getCopyItemType() == 2) {
                contentText.setText(Html.fromHtml(((CopyBean) r).getCopyText()));
            } else {
                contentText.setText(((CopyBean) r).getCopyText());
            }
        }
    }

    /**
     * Builds and shows the colour dialog, with the item's current colour marked. The field text is
     * copied into data first, because choosing a colour calls bindData, which refills the fields
     * from data.
     */
    private void showColorPicker() {
        palette = DeviceUtils.CardColors.getCardViewColors(context);

        if (data instanceof CopyBean) {
            selectedColor = ((CopyBean) data).getColor();

        } else if (data instanceof TemplateTextBean) {
            selectedColor = ((TemplateTextBean) data).getColor();

        }

        readTextsInto(data);
        View view = LayoutInflater.from(context).inflate(R.layout.calendar_color_picker_dialog, null);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        colorPicker = (ColorPickerPalette) view.findViewById(R.id.color_picker);
        // Uses 1 as the first argument on tablets and 2 elsewhere. The selection callback is
        // ColorSelectListener.
        colorPicker.configure(
                DeviceUtils.isTablet(context) ? 1 : 2,
                4, new ColorSelectListener());
        progressBar.setVisibility(View.GONE);

        colorPicker.setColors(palette, selectedColor);
        colorPicker.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_color);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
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

        // If show throws SecurityException, AppUtils.showDrawOverAppsError is called instead of
        // letting the exception escape.
        try {
            colorDialog.show();
        } catch (SecurityException e) {
            AppUtils.showDrawOverAppsError(context);
        }

    }


    /**
     * Handles a swatch tap. It applies the colour to data, stores it, redraws the screen and
     * closes the dialog. It then clears the dialog fields so the next showColorPicker builds them
     * again.
     */
    class ColorSelectListener implements ColorSwatch.ColorSelectionListener {

        @Override
        public void onColorSelected(int color) {
            // Copies are saved at once. Templates are saved only when their id is not -1, so an
            // unsaved template keeps the colour in memory until its first save.
            if (data instanceof CopyBean) {
                ((CopyBean) data).setColor(color);
                ClipboardDatabase.getInstance().saveCopy((CopyBean) data);


            } else if (data instanceof TemplateTextBean) {
                ((TemplateTextBean) data).setColor(color);
                if (((TemplateTextBean) data).getId() != -1)
                    ClipboardDatabase.getInstance().saveTemplateItem((TemplateTextBean) data);
            }

            if (color != selectedColor) {
                selectedColor = color;
                colorPicker.setColors(palette, selectedColor);
            }

            // Redraws the toolbar, page and header in the new colour. The texts were copied into
            // data by showColorPicker, so they come back unchanged.
            bindData(data);
            colorDialog.dismiss();

            palette = null;
            colorDialog = null;
            colorPicker = null;
            progressBar = null;
        }
    }

    /**
     * Copies the current field text into r. For type 2 the text is turned to HTML with
     * Html.toHtml; otherwise it is kept as plain text. Null fields are skipped. A null r or any
     * other type leaves everything unchanged, and copies take no header.
     */
    private void readTextsInto(Object r) {
        if (r instanceof CopyBean) {
            if (contentText != null) {
                if (((CopyBean) r).getCopyItemType() == 2) {
                    ((CopyBean) r).setCopyText(Html.toHtml(contentText.getEditableText()));
                } else {
                    ((CopyBean) r).setCopyText(contentText.getText().toString());
                }
            }

        } else if (r instanceof TemplateTextBean) {
            if (contentText != null) {
                if (((TemplateTextBean) r).getTemplateTextType() == 2) {
                    ((TemplateTextBean) r).setTemplateText(Html.toHtml(contentText.getEditableText()));
                } else {
                    ((TemplateTextBean) r).setTemplateText(contentText.getText().toString());
                }
            }

            if (headerText != null) {
                ((TemplateTextBean) r).setTemplateTextHeader(headerText.getText().toString());
            }
        }

    }

    /**
     * Save and send behaviour for copies.
     */
    class SaveCopyClick implements View.OnClickListener {

        /**
         * Returns null when the content is null or only whitespace. Otherwise it writes the field
         * text into data, as HTML for type 2, and saves the copy.
         */
        public CopyBean saveCopy() {
            CharSequence contentVal = contentText.getText();
            if (contentVal == null || (contentVal != null && contentVal.toString().trim().equals(""))) {
                return null;

            } else {
                CopyBean newCopy = (CopyBean) data;
                newCopy.setCopyText(((CopyBean) data).getCopyItemType() == 2 ? Html.toHtml(contentText.getEditableText()) : contentText.getText().toString());
                ClipboardDatabase.getInstance().saveCopy(newCopy);
                return newCopy;
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                enterEditMode(data, v);

            } else {

                // The result of saveCopy is not checked, so blank content is not stored, yet the
                // reload event is still posted and the activity still finishes.
                saveCopy();
                EventBus.getDefault().post(new EventMessages.ReloadMessage(BusEvents.ReloadEvent.ACTIVITY_CLIPBOARD_RELOAD_EDITED_POSITION));
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Counts words from data, not from the views, so it relies on the watchers having copied the
     * latest edit. Type 2 text is turned from HTML with AppUtils.fromHtml first. For templates the
     * header is added after a space: content "Hello world" with header "Note" gives 3. Any
     * exception is swallowed, so a failure leaves the old count showing.
     */
    private void updateWordCount() {
        try {
            if (wordCountView == null) return;

            if (data == null) return;

            StringBuilder sb = new StringBuilder();
            if (data instanceof CopyBean) {
                if (((CopyBean) data).getCopyItemType() == 2)
                    sb.append(AppUtils.fromHtml(((CopyBean) data).getCopyText()));

                else sb.append(((CopyBean) data).getCopyText());

            } else {
                if (((TemplateTextBean) data).getTemplateTextType() == 2)
                    sb.append(AppUtils.fromHtml(((TemplateTextBean) data).getTemplateText()));

                else sb.append(((TemplateTextBean) data).getTemplateText());
                sb.append(" ");
                sb.append(((TemplateTextBean) data).getTemplateTextHeader());
            }

            if (TextUtils.isEmpty(sb)) wordCountView.setText(getString(R.string.word_count, 0));
            else {
                int wordCount;
                String trim = sb.toString().trim();
                // A template with empty content and header builds " ", which is not empty for
                // TextUtils but trims to "", giving 0 here.
                if (trim.isEmpty()) wordCount = 0;
                else wordCount = trim.split("\\s+").length; // separate string around whitespace
                wordCountView.setText(getString(R.string.word_count, wordCount));
            }
        } catch (Exception ignore) {
        }
    }


    @Override
    public void onTagDialogCancelled() {
        // Cancelling still reloads, so the screen is rebuilt from data or from the database in
        // either case.
        reload(new ReloadTrigger());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onTagDialogSaved(@Nullable Bundle extra) {
        // An unsaved template takes the folders picked in the dialog (TagEditFragment returns them).
        if (extra != null && extra.getSerializable("tags") != null && ((TemplateTextBean) data).getId() == -1)
            ((TemplateTextBean) data).setTagBeanList((java.util.Set<TagBean>) extra.getSerializable("tags"));
        // An unsaved template rebuilds its tag names from the list set above. A stored template
        // re-reads its row from the database.
        reload(new ReloadTrigger());
    }

    /**
     * Mirrors each header edit into the template and recounts words. For copies it does nothing,
     * since their header field is hidden.
     */
    class HeaderWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
        }


        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (data instanceof TemplateTextBean) {
                    ((TemplateTextBean) data).setTemplateTextHeader(s.toString());
                    updateWordCount();
                }
            } catch (Exception ignore) {
            }
        }
    }


    /**
     * Mirrors each content edit into data as a plain string, even for type 2 items. The HTML form
     * is produced only when readTextsInto or a save converts the field text.
     */
    class ContentWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
        }


        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (data instanceof CopyBean)
                    ((CopyBean) data).setCopyText(s.toString());
                else if (data instanceof TemplateTextBean) {
                    ((TemplateTextBean) data).setTemplateText(s.toString());
                }

                updateWordCount();
            } catch (Exception ignore) {
            }
        }
    }


    /**
     * Posts the same reload event as the home button. If the tag dialog is showing, Back closes
     * only the dialog and the activity stays open; the event is posted in either case.
     */
    @Override
    public void onBackPressed() {
        if (data != null && data instanceof CopyBean) {
            EventBus.getDefault().post(new EventMessages.ReloadMessage(BusEvents.ReloadEvent.ACTIVITY_CLIPBOARD_RELOAD_EDITED_POSITION));

        } else {
            EventBus.getDefault().post(new EventMessages.ReloadMessage(BusEvents.ReloadEvent.ACTIVITY_NOTES_RELOAD_EDITED_POSITION));
        }

        if (tagDialog != null && tagDialog.isAdded()) {
            tagDialog.closeDialog();
        } else
            super.onBackPressed();
    }

    /**
     * Order matters here. The toolbar must be set as the support action bar before
     * getSupportActionBar returns it. The watchers must exist before bindData registers them.
     * headerView must be the action bar's custom view, because bindData looks up the header
     * buttons inside it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        settings = AppSettings.getInstance();
        setContentView(R.layout.activity_edit_view);
        mainLayout = findViewById(R.id.main_activity_layout);
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        // After recreation, a tag dialog restored by the fragment manager is given this activity
        // again as its confirm and cancel listener.
        if (savedInstanceState != null) {
            tagDialog = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.dialogType);
            if (tagDialog != null) {
                tagDialog.setConfirmListener(this);
                tagDialog.setCancelListener(this);
            }
        }
        headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.edit_view_header_layout, null);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(headerView);

        contentWatcher = new ContentWatcher();
        headerWatcher = new HeaderWatcher();

        Bundle extras = getIntent().getExtras();

        // A fresh start reads the item from the "dataObject" intent extra. A recreated activity
        // reads "DATA_OBJ", written by onSaveInstanceState with the text that was on screen. When
        // no item is found, nothing is bound.
        if (savedInstanceState == null) {
            if (extras != null) {
                data = extras.getSerializable("dataObject");
            }
        } else {
            data = savedInstanceState.getSerializable("DATA_OBJ");
        }

        interstitialAdManager = new InterstitialAdManager();
        interstitialAdManager.loadInterstitial(this);
        if (data != null) bindData(data);
    }

    @Override
    protected void onDestroy() {

        // The ad manager is destroyed before the activity, and the view and dialog references are
        // then cleared.
        if (interstitialAdManager != null)
            interstitialAdManager.destroy();

        super.onDestroy();
        data = null;
        context = null;
        mainLayout = null;
        contentText = null;
        headerText = null;
        colorDialog = null;
        actionBar = null;
        headerView = null;
        toolbar = null;
        colorPicker = null;
        progressBar = null;
        palette = null;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        // The toolbar home button posts the reload event for the item's kind and finishes. It
        // still returns the superclass result.
        if (id == android.R.id.home) {
            if (data != null && data instanceof CopyBean) {
                EventBus.getDefault().post(new EventMessages.ReloadMessage(BusEvents.ReloadEvent.ACTIVITY_CLIPBOARD_RELOAD_EDITED_POSITION));

            } else {
                EventBus.getDefault().post(new EventMessages.ReloadMessage(BusEvents.ReloadEvent.ACTIVITY_NOTES_RELOAD_EDITED_POSITION));
            }

            finish();
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the on-screen text into data before storing it, so typing that was never saved
        // survives recreation. The casts are needed because data is declared as Object; any type
        // other than the two beans would throw ClassCastException in the else branch.
        readTextsInto(data);
        if (data != null) {
            if (data instanceof TemplateTextBean) {
                outState.putSerializable("DATA_OBJ", (TemplateTextBean) data);
            } else outState.putSerializable("DATA_OBJ", (CopyBean) data);
        }
    }


}
