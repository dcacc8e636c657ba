/*
 * Opens the popup window of ClipboardControllerService by posting a SHOW_ACTION_WINDOW event, then
 * lays it out at a fixed 720×1280. Each test clicks a list row on one ViewPager page to open a
 * TextItemEditView inside the popup. Page 0 lists clips and opens an editor tagged "copy_edit";
 * page 1 lists notes and opens one tagged "note_edit". The tests drive the editor's buttons,
 * dialogs, text selection and links, then check results in ClipboardDatabase and on the clipboard,
 * toasts and started intents recorded by Robolectric. Setup rebuilds the service and popup for
 * every test, and teardown destroys the service.
 */
package com.cv.valtenix.views;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.service.ClipboardControllerService;
import com.valtenix.app.BusEvents;
import com.valtenix.app.DeviceUtils;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The clip and note editor inside the popup window of ClipboardControllerService. */
@RunWith(RobolectricTestRunner.class)
public class TextItemEditViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ClipboardControllerService> service;
    /**
     * Set by openPopup, and reassigned whenever the popup is shown again.
     */
    private BubblePopupView popup;

    @Before
    public void freshProcessAndPopup() {
        FreshProcess.reset();
        openPopup();
    }

    /**
     * Saves bubble settings with the bubble point enabled before the service is built, so they are
     * stored under AppSettings.KEY when it starts. The looper is idled after creation and again
     * after the show event, so each step's posted work runs before the popup is searched for.
     */
    private void openPopup() {
        ShadowSettings.setCanDrawOverlays(true);
        AppSettings settings = AppSettings.getInstance();
        settings.setBubblePointEnable(true);
        AppUtils.getPreferences().putObject(AppSettings.KEY, settings);
        service = Robolectric.buildService(ClipboardControllerService.class).create();
        ShadowLooper.idleMainLooper();
        EventBus.getDefault().post(new EventMessages.ActionWindowMessage(BusEvents.ActionWindowEvent.SHOW_ACTION_WINDOW));
        ShadowLooper.idleMainLooper();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // The loop does not break, so if several popups are attached the last one wins; if
            // none is found, popup stays null and layout fails.
            if (view instanceof BubblePopupView) popup = (BubblePopupView) view;
        }
        layout();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * Gives the popup a fixed 720×1280 size so list rows and text layouts exist before views are
     * searched for or clicked; the idle runs any work posted during layout.
     */
    private void layout() {
        popup.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        popup.layout(0, 0, 720, 1280);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Finds the row showing the text, then climbs parents to the card with id
     * card_view_with_layout, because that card takes the click. The card is clicked, the looper
     * idled and the popup laid out again, then the editor is found and asserted present.
     */
    private TextItemEditView openRow(int page, String text) {
        ((ViewPager) popup.findViewById(R.id.pager)).setCurrentItem(page);
        layout();
        View row = EditViewActivityTest.findText(popup, text);
        while (row.getId() != R.id.card_view_with_layout) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
        layout();
        TextItemEditView editor = find(popup);
        assertNotNull(editor);
        return editor;
    }

    /**
     * Depth-first, pre-order search that returns the first TextItemEditView found, or null.
     */
    private static TextItemEditView find(View view) {
        if (view instanceof TextItemEditView) return (TextItemEditView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextItemEditView v = find(((ViewGroup) view).getChildAt(i));
                if (v != null) return v;
            }
        }
        return null;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Job: a clip opens read-only with date and word count, is edited and saved, and the list shows it. */
    @Test
    public void clipEditedAndSavedInPopup() {
        TextItemEditView editor = openRow(0, app.getString(R.string.startup_sample2));
        assertEquals("copy_edit", editor.getTag());
        // A clip opens in read mode: the read-only text is shown and the editable field is hidden.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.content_text_read_only).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.content_text).getVisibility());
        assertTrue(text(editor, R.id.last_update).startsWith("Edited "));
        assertEquals("11 words", text(editor, R.id.word_count));

        // In read mode, the save button switches to edit mode instead of saving; the second click
        // further down is the one that saves.
        editor.findViewById(R.id.editview_save).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.content_text).getVisibility());
        ((EditText) editor.findViewById(R.id.content_text)).setText("clip edited in popup");
        editor.findViewById(R.id.editview_save).performClick();
        ShadowLooper.idleMainLooper();
        layout();

        boolean stored = false;
        // Scans every stored copy, so the assertion passes if any copy holds the new text.
        for (CopyBean c : ClipboardDatabase.getInstance().getAllCopies()) stored |= "clip edited in popup".equals(c.getCopyText());
        assertTrue(stored);
        // Saving leaves the popup's two pager pages in place.
        assertEquals(2, ((ViewPager) popup.findViewById(R.id.pager)).getAdapter().getCount());
        assertNotNull(EditViewActivityTest.findText(popup, "clip edited in popup"));
    }

    /** Job: a note in the popup: colour stored at once, folders linked and unlinked, empty save refused, share, back. */
    @Test
    public void noteColourFoldersEmptySaveShareAndBackInPopup() {
        ClipboardDatabase db = ClipboardDatabase.getInstance();
        TextItemEditView editor = openRow(1, app.getString(R.string.startup_sample5));
        assertEquals("note_edit", editor.getTag());
        // The sample string is matched against note headers, so it names the note whose colour and
        // folders are checked below.
        long id = noteId(app.getString(R.string.startup_sample5));

        editor.findViewById(R.id.edit_view_color_pick).performClick();
        AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup palette = (ViewGroup) colours.findViewById(R.id.color_picker);
        java.util.List<View> swatches = new java.util.ArrayList<>();
        collectSwatches(palette, swatches);
        // Swatches are collected in layout order; clicking index 2 must store palette colour 2 at
        // once, without a save, and close the dialog.
        swatches.get(2).performClick();
        assertEquals(DeviceUtils.CardColors.getCardViewColors(app)[2], db.getTemplateById(id).getColor());
        assertFalse(colours.isShowing());

        long personal = tagId(app.getString(R.string.personal));
        editor.findViewById(R.id.item_tag_click).performClick();
        layout();
        CheckBox box = (CheckBox) EditViewActivityTest.findText(popup, app.getString(R.string.personal));
        // The starting link state is recorded because each checkbox click flips it; the two clicks
        // below check both directions.
        boolean wasLinked = db.isTagLinked(id, personal);
        box.performClick();
        assertEquals(!wasLinked, db.isTagLinked(id, personal));
        box.performClick();
        assertEquals(wasLinked, db.isTagLinked(id, personal));
        // After two clicks the link is back where it started; one more click when it started
        // unlinked ensures the folder is linked before going back.
        if (!wasLinked) box.performClick();
        popup.findViewById(R.id.back_from_edit).performClick();
        layout();
        // The editor is looked up again after leaving the folder list, rather than reusing the old
        // reference.
        editor = find(popup);
        assertNotNull(EditViewActivityTest.findText(editor.findViewById(R.id.tag_container), app.getString(R.string.personal)));

        editor.findViewById(R.id.editview_save).performClick();
        ((EditText) editor.findViewById(R.id.content_text)).setText("");
        ((EditText) editor.findViewById(R.id.header_text)).setText("");
        // Saving with both header and text empty shows the error toast and leaves the same editor
        // open.
        editor.findViewById(R.id.editview_save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.empty_save_err_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(find(popup) == editor);

        ((EditText) editor.findViewById(R.id.content_text)).setText("shared note text");
        editor.findViewById(R.id.editview_send).performClick();
        // The started activity carries the send intent in EXTRA_INTENT, the way a chooser wraps
        // its target.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("shared note text"));
        // Sending also stores the current text as the note's template text.
        assertEquals("shared note text", db.getTemplateById(id).getTemplateText());

        editor.findViewById(R.id.back_from_edit).performClick();
        ShadowLooper.idleMainLooper();
        // Going back from the editor leaves the pager with its two pages.
        assertEquals(2, ((ViewPager) popup.findViewById(R.id.pager)).getAdapter().getCount());
    }

    /** Job: the selection toolbar selects all, copies, sends, deletes and pastes; a link opens in read mode. */
    @Test
    public void selectionToolbarAndLinkInReadMode() {
        TextItemEditView linkView = openRow(0, app.getString(R.string.startup_sample3));
        TextView readOnly = (TextView) linkView.findViewById(R.id.content_text_read_only);
        long now = SystemClock.uptimeMillis();
        // Tapping two pixels inside the padding hits the first character of the read-only link
        // text; the up event follows 50 ms after the down.
        readOnly.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, readOnly.getPaddingLeft() + 2, readOnly.getPaddingTop() + 2, 0));
        readOnly.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, readOnly.getPaddingLeft() + 2, readOnly.getPaddingTop() + 2, 0));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A trailing slash is stripped before comparing, so the view URI matches the sample text
        // with or without one.
        assertEquals(app.getString(R.string.startup_sample3), view.getDataString().replaceAll("/$", ""));
        ShadowLooper.idleMainLooper();

        // The popup is shown again and looked up afresh before the next editor is opened.
        EventBus.getDefault().post(new EventMessages.ActionWindowMessage(BusEvents.ActionWindowEvent.SHOW_ACTION_WINDOW));
        ShadowLooper.idleMainLooper();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof BubblePopupView) popup = (BubblePopupView) v;
        }
        layout();
        TextItemEditView editor = openRow(0, app.getString(R.string.startup_sample2));
        editor.findViewById(R.id.editview_save).performClick();
        EditText content = (EditText) editor.findViewById(R.id.content_text);
        content.setText("alpha beta gamma");
        layout();
        // A long click selects a word, shows the selection toolbar and hides the save button.
        content.performLongClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.text_select_copy).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.editview_save).getVisibility());

        editor.findViewById(R.id.text_select_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts only the selected word, "alpha", on the clipboard and restores the save
        // button.
        assertEquals("alpha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.editview_save).getVisibility());

        content.performLongClick();
        editor.findViewById(R.id.text_select_send).performClick();
        // As with notes, the chooser's inner intent carries the text, here just the selected word.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("alpha", send.getStringExtra(Intent.EXTRA_TEXT));

        content.performLongClick();
        editor.findViewById(R.id.text_select_all).performClick();
        editor.findViewById(R.id.text_select_delete).performClick();
        // Select all followed by delete empties the field.
        assertEquals("", content.getText().toString());

        clipboard.setPrimaryClip(ClipData.newPlainText("t", "pasted"));
        content.setText("one two");
        content.performLongClick();
        editor.findViewById(R.id.text_select_paste).performClick();
        // Paste replaces the long-click selection "one" with the clipboard text, keeping " two".
        assertEquals("pasted two", content.getText().toString());
    }

    /** Rule: picking a colour on an HTML clip stores the colour and keeps the clip's markup. */
    @Test
    public void colourOnHtmlClipKeepsMarkup() {
        // The popup from setup is torn down so that the inserted HTML clip, item type 2, is listed
        // when the popup is opened again.
        service.destroy();
        ClipboardDatabase.getInstance().insertCopy(new CopyBean("<b>bold</b> words", 2));
        openPopup();
        // The row is found by its rendered text, which has no tags.
        TextItemEditView editor = openRow(0, "bold words");
        editor.findViewById(R.id.edit_view_color_pick).performClick();
        java.util.List<View> swatches = new java.util.ArrayList<>();
        collectSwatches(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.color_picker), swatches);
        swatches.get(1).performClick();
        CopyBean stored = null;
        // Keeps the last stored copy of type 2 and checks its colour against palette colour 1; the
        // assertion message prints the stored text if the markup was lost.
        for (CopyBean c : ClipboardDatabase.getInstance().getAllCopies()) if (c.getCopyItemType() == 2) stored = c;
        assertEquals(DeviceUtils.CardColors.getCardViewColors(app)[1], stored.getColor());
        assertTrue(stored.getCopyText(), stored.getCopyText().contains("<b>bold</b>"));
    }

    /** Job: a linked mail address that no app on the device takes opens nothing and keeps the editor. */
    @Test
    public void linkNoAppTakesOpensNothing() {
        service.destroy();
        ClipboardDatabase.getInstance().insertCopy(new CopyBean("write to mail@example.com", 1));
        openPopup();
        TextItemEditView editor = openRow(0, "write to mail@example.com");
        TextView readOnly = (TextView) editor.findViewById(R.id.content_text_read_only);
        int x = readOnly.getPaddingLeft() + (int) readOnly.getLayout().getPrimaryHorizontal(12);
        // With activity checking on, Robolectric throws on startActivity when no activity resolves
        // the intent, rather than just recording it.
        shadowOf(app).checkActivities(true);
        long now = SystemClock.uptimeMillis();
        // Only an up event is sent; no activity must be recorded and the editor must stay open.
        readOnly.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, readOnly.getPaddingTop() + 2, 0));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(find(popup) == editor);
    }

    /** Job: a word selected in a note's text keeps its handles under it while the editor scrolls. */
    @Test
    public void noteTextSelectionHandlesFollowScroll() {
        TextItemEditView editor = openRow(1, app.getString(R.string.startup_sample5));
        editor.findViewById(R.id.editview_save).performClick();
        SelectableTextView content = (SelectableTextView) editor.findViewById(R.id.content_text);
        StringBuilder lines = new StringBuilder();
        // Eighty lines make the text taller than the scroller, so it can scroll by up to 200 px.
        for (int i = 0; i < 80; i++) lines.append("line ").append(i).append('\n');
        content.setText(lines);
        layout();
        content.performLongClick();
        // Each selection handle lives in its own window, so its position is read from that
        // window's WindowManager.LayoutParams.
        View handle = content.handles.startHandle.getRootView();
        int y = ((WindowManager.LayoutParams) handle.getLayoutParams()).y;
        View scroller = editor.findViewById(R.id.parentScroller);
        int scrolled = scroller.getScrollY();
        scroller.scrollBy(0, 200);
        // The scroll actually applied is measured, because scrollBy can move less than 200 px; the
        // handle must move up by exactly that amount.
        scrolled = scroller.getScrollY() - scrolled;
        assertTrue(scrolled > 0);
        assertEquals(y - scrolled, ((WindowManager.LayoutParams) handle.getLayoutParams()).y);
    }

    /**
     * Pre-order traversal, so swatch indices follow their order in the layout.
     */
    private static void collectSwatches(View view, java.util.List<View> out) {
        if (view instanceof com.cv.valtenix.calendarstock.ColorSwatch) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectSwatches(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Returns the id of the first note whose header matches, and fails the test if there is none.
     */
    private long noteId(String header) {
        for (TemplateTextBean t : ClipboardDatabase.getInstance().getAllTemplates()) if (header.equals(t.getTemplateTextHeader())) return t.getId();
        throw new AssertionError("no note " + header);
    }

    /**
     * Returns the id of the first folder with that name, and fails the test if there is none.
     */
    private long tagId(String name) {
        for (TagBean t : ClipboardDatabase.getInstance().getAllTags()) if (name.equals(t.getTagName())) return t.getTagId();
        throw new AssertionError("no tag " + name);
    }
}
