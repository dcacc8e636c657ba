/*
 * Robolectric tests of EditViewActivity, the screen that shows and edits a stored clip or note,
 * checked against what ClipboardDatabase holds. Items reach it as a Serializable "dataObject"
 * extra, either from a click in the main list or through open(). A header save button turns on
 * editing on its first click for an existing item, and stores the item and finishes on a later
 * click. Colour choices and folder (tag) links for a stored note are written as soon as they are
 * picked; folders picked for a new note are linked when it is saved. The helpers search the window
 * tree by text or type and lay out the tag dialog's list so its rows exist.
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
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.valtenix.app.DeviceUtils;
import com.valtenix.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() {
        FreshProcess.reset();
    }

    /** A clip opened from the main list: read-only with date and word count, edit, save, list shows it. */
    @Test
    public void clipOpenedFromListIsEditedSavedAndListShowsChange() {
        // The main screen stays alive for the whole test, so its list can be checked again after
        // the edit.
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // startup_sample2 is a sample clip present after the reset. Its text view is found first
        // and the loop below climbs to the card that handles the click.
        View row = findText(main.getWindow().getDecorView(), app.getString(R.string.startup_sample2));
        while (row.getId() != R.id.card_view_with_layout) row = (View) row.getParent();
        // Robolectric does not open the activity on click; the intent is taken from the queue and
        // the editor is built from it.
        row.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), open.getComponent().getClassName());
        // The CopyBean sent with the intent supplies the id used to read the stored row back after
        // saving.
        CopyBean clip = (CopyBean) open.getSerializableExtra("dataObject");

        EditViewActivity edit = Robolectric.buildActivity(EditViewActivity.class, open).setup().get();
        EditText content = (EditText) edit.findViewById(R.id.content_text);
        assertEquals(app.getString(R.string.startup_sample2), content.getText().toString());
        // A clip opens read-only: the content field cannot take focus until editing is turned on.
        assertFalse(content.isFocusable());
        assertTrue(((TextView) edit.findViewById(R.id.last_update)).getText().toString().startsWith("Edited "));
        // Clips show an "Edited" line and no title field.
        assertEquals(View.GONE, edit.findViewById(R.id.header_text).getVisibility());

        View save = edit.getSupportActionBar().getCustomView().findViewById(R.id.editview_save);
        // The first click on save turns on editing instead of saving.
        save.performClick();
        assertTrue(content.isFocusable());
        content.setText("changed clip text here");
        // The word count updates as the text changes, before any save: "changed clip text here" is
        // 4 words.
        assertEquals("4 words", ((TextView) edit.findViewById(R.id.word_count)).getText().toString());
        // The second click stores the text and closes the screen.
        save.performClick();
        assertTrue(edit.isFinishing());
        assertEquals("changed clip text here", storedCopy(clip.getId()).getCopyText());

        // Idling lets the still-running main screen refresh its list with the stored change.
        ShadowLooper.idleMainLooper();
        assertNotNull(findText(main.getWindow().getDecorView(), "changed clip text here"));
    }

    /** A stored note: colour stored at once, folders linked and unlinked in the dialog, share, Up. */
    @Test
    public void noteColourFoldersShareAndUp() {
        ClipboardDatabase db = ClipboardDatabase.getInstance();
        TemplateTextBean note = new TemplateTextBean();
        note.setTemplateTextHeader("Shopping");
        note.setTemplateText("milk and bread");
        // saveTemplate returns the new row id, used for every later lookup.
        long id = db.saveTemplate(note);
        TagBean work = new TagBean();
        work.setTagName("work");
        db.insertTag(work);
        // The new tag's id is read back by name through tagId.
        long workId = tagId("work");

        EditViewActivity edit = open(db.getTemplateById(id));
        // The expected 4 matches the one title word "Shopping" plus the three body words.
        assertEquals("4 words", ((TextView) edit.findViewById(R.id.word_count)).getText().toString());
        View header = edit.getSupportActionBar().getCustomView();

        header.findViewById(R.id.edit_view_color_pick).performClick();
        AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
        // Third entry of the card colour list, which clickColour reaches as the third swatch.
        int colour = DeviceUtils.CardColors.getCardViewColors(app)[2];
        ViewGroup palette = (ViewGroup) colours.findViewById(R.id.color_picker);
        clickColour(palette, colour);
        // The colour is stored as soon as it is picked, with no save click.
        assertEquals(colour, db.getTemplateById(id).getColor());
        // Picking a colour closes the dialog.
        assertFalse(colours.isShowing());

        header.findViewById(R.id.item_tag_click).performClick();
        // The tag dialog is a fragment, shown only once the looper runs.
        ShadowLooper.idleMainLooper();
        CheckBox box = tagCheckBox(edit, "work");
        box.performClick();
        // Ticking a box links the folder at once, before the dialog is confirmed.
        assertTrue(db.isTagLinked(id, workId));
        confirmTagDialog(edit);
        // After confirming, the linked folder appears as text in the tag container.
        assertNotNull(findText(edit.findViewById(R.id.tag_container), "work"));
        header.findViewById(R.id.item_tag_click).performClick();
        ShadowLooper.idleMainLooper();
        tagCheckBox(edit, "work").performClick();
        // Unticking removes the link just as immediately.
        assertFalse(db.isTagLinked(id, workId));
        confirmTagDialog(edit);
        // With no folders left, the whole scroller is hidden rather than left empty.
        assertEquals(View.GONE, edit.findViewById(R.id.tag_container_scroller).getVisibility());

        header.findViewById(R.id.editview_send).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Sharing starts a chooser; the ACTION_SEND intent sits inside it under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("milk and bread"));

        // android.R.id.home is the Up button, which closes the screen.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertTrue(edit.isFinishing());
    }

    /** A new note opens in edit mode; empty save stays; folders picked in the dialog are linked on save; Back. */
    @Test
    public void newNoteEmptySaveStaysThenSavedWithPickedFolders() {
        ClipboardDatabase db = ClipboardDatabase.getInstance();
        TemplateTextBean note = new TemplateTextBean();
        // An id of -1 marks a note that has never been stored.
        note.setId(-1L);
        EditViewActivity edit = open(note);
        View header = edit.getSupportActionBar().getCustomView();
        View save = header.findViewById(R.id.editview_save);
        // The save button's "edit_mode" tag shows the new note opened already in editing.
        assertEquals("edit_mode", save.getTag());

        save.performClick();
        // Saving with empty fields keeps the screen open and shows the empty-save message in the
        // window.
        assertFalse(edit.isFinishing());
        ShadowLooper.idleMainLooper();
        assertNotNull(findText(edit.getWindow().getDecorView(), app.getString(R.string.empty_save_err_msg)));

        header.findViewById(R.id.item_tag_click).performClick();
        ShadowLooper.idleMainLooper();
        // The "personal" folder exists after the reset, so it can be ticked without inserting a
        // tag first.
        tagCheckBox(edit, app.getString(R.string.personal)).performClick();
        confirmTagDialog(edit);
        assertNotNull(findText(edit.findViewById(R.id.tag_container), app.getString(R.string.personal)));

        ((EditText) edit.findViewById(R.id.header_text)).setText("New title");
        ((EditText) edit.findViewById(R.id.content_text)).setText("new body");
        // Saving now stores the note and links the folder ticked before the note had an id.
        save.performClick();
        assertTrue(edit.isFinishing());
        TemplateTextBean stored = null;
        // The note's new id is unknown, so it is found by its title.
        for (TemplateTextBean t : db.getAllTemplates()) if ("New title".equals(t.getTemplateTextHeader())) stored = t;
        assertNotNull(stored);
        assertTrue(db.isTagLinked(stored.getId(), tagId(app.getString(R.string.personal))));

        EditViewActivity again = open(db.getTemplateById(stored.getId()));
        // Back on a stored note closes the screen.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    private EditViewActivity open(Object item) {
        Intent i = new Intent(app, EditViewActivity.class);
        Bundle b = new Bundle();
        // CopyBean and TemplateTextBean objects both go in as Serializable under the key the main
        // list uses.
        b.putSerializable("dataObject", (java.io.Serializable) item);
        i.putExtras(b);
        ActivityController<EditViewActivity> c = Robolectric.buildActivity(EditViewActivity.class, i).setup();
        // setup takes the activity through create, start and resume; the idle then runs anything
        // they posted.
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private CopyBean storedCopy(long id) {
        // Linear scan over all stored copies; null when none has the id.
        for (CopyBean c : ClipboardDatabase.getInstance().getAllCopies()) if (c.getId() == id) return c;
        return null;
    }

    private long tagId(String name) {
        for (TagBean t : ClipboardDatabase.getInstance().getAllTags()) if (name.equals(t.getTagName())) return t.getTagId();
        // Fails the test with the tag name when no tag matches.
        throw new AssertionError("no tag " + name);
    }

    /** Row 0 of the palette runs left to right, so the third swatch holds colours[2]. */
    private static void clickColour(ViewGroup palette, int colour) {
        List<View> swatches = new ArrayList<>();
        collect(palette, swatches);
        // Clicks the third swatch in tree order, the order collect() produces.
        swatches.get(2).performClick();
    }

    private static void collect(View view, List<View> out) {
        // Depth-first pre-order walk, so swatches are collected in the order their rows and
        // children appear in the layout.
        if (view instanceof com.cv.valtenix.calendarstock.ColorSwatch) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static CheckBox tagCheckBox(EditViewActivity edit, String name) {
        // The tag dialog is found by the fragment tag in AppUtils.dialogType.
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                edit.getSupportFragmentManager().findFragmentByTag(com.cv.valtenix.db.AppUtils.dialogType);
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.tag_list_view);
        list.measure(0, 0);
        // ListView creates its rows only on layout, so it is measured and given 1000 by 2000 px,
        // enough room for the rows before they are searched.
        list.layout(0, 0, 1000, 2000);
        View found = findText(list, name);
        assertNotNull(found);
        // CheckBox is a TextView, so the matched view is the checkbox itself, with the folder name
        // as its text.
        return (CheckBox) found;
    }

    private static void confirmTagDialog(EditViewActivity edit) {
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                edit.getSupportFragmentManager().findFragmentByTag(com.cv.valtenix.db.AppUtils.dialogType);
        // button1 is the dialog's positive button.
        dialog.getDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        // Once the looper runs, the fragment must be gone from the fragment manager.
        assertNull(edit.getSupportFragmentManager().findFragmentByTag(com.cv.valtenix.db.AppUtils.dialogType));
    }

    static View findText(View view, String text) {
        // Only an exact match on the whole text counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = findText(((ViewGroup) view).getChildAt(i), text);
                // The first match in depth-first order is returned; null when no view in the tree
                // matches.
                if (v != null) return v;
            }
        }
        return null;
    }
}
