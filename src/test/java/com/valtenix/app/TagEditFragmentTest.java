/*
 * Drives the main activity's drawer under Robolectric to test folder handling end to end, checking
 * both the views and ClipboardDatabase. The helpers find views by their exact displayed text.
 * layout measures the window at 720 by 3000 pixels so that a long drawer is laid out in full. row
 * does the same for the dialog's ListView, which creates row views only during layout. openDialog
 * taps the drawer's create-new-folder entry and returns the dialog fragment registered under
 * AppUtils.dialogType, which the tests then click through.
 */
package com.valtenix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Folders from the drawer: "Create new folder" opens the folder dialog (BaseDialogFragment with TagEditFragment). */
@RunWith(RobolectricTestRunner.class)
public class TagEditFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() {
        FreshProcess.reset();
    }

    /** Job: a new folder appears in the drawer; deleting a folder removes it with its links. */
    @Test
    public void createNewFolderFromDrawerThenDeleteFolderWithLinks() {
        ClipboardDatabase db = ClipboardDatabase.getInstance();
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        DialogFragment dialog = openDialog(main);
        EditText name = (EditText) dialog.getDialog().findViewById(R.id.new_tag_name);
        // the name box and save show; the popup window's back button does not
        assertTrue(name.isShown() && dialog.getDialog().findViewById(R.id.new_tag_save).isShown());
        assertFalse(dialog.getDialog().findViewById(R.id.back_from_edit).isShown());
        name.setText("Recipes");
        // Saving should add the folder to the dialog's list at once; row lays the list out again,
        // so the new row view exists to be found.
        dialog.getDialog().findViewById(R.id.new_tag_save).performClick();
        assertNotNull(row(dialog, "Recipes"));
        // the drawer's dialog only manages folders: a tap on a name picks none
        row(dialog, "Recipes").performClick();
        // The dialog's first child fragment is the TagEditFragment; its template is read directly
        // to check that the tap linked no folder.
        TagEditFragment content = (TagEditFragment) dialog.getChildFragmentManager().getFragments().get(0);
        assertTrue(content.template.getTagBeanList().isEmpty());
        // button1 is the dialog's positive button; the drawer is laid out again before the new
        // name is searched for there.
        dialog.getDialog().findViewById(android.R.id.button1).performClick();
        layout(main);
        assertNotNull(find(main.getWindow().getDecorView(), "Recipes"));

        // Links a note to the folder directly in the database, so that the deletion below has a
        // link to remove.
        long recipes = tagId("Recipes");
        TemplateTextBean note = new TemplateTextBean();
        note.setTemplateText("pancakes");
        long noteId = db.saveTemplate(note);
        db.addTagToTemplate(noteId, recipes);

        dialog = openDialog(main);
        View row = row(dialog, "Recipes");
        while (row.findViewById(R.id.delete_tag) == null) row = (View) row.getParent();
        row.findViewById(R.id.delete_tag).performClick();
        assertNull(row(dialog, "Recipes"));
        // Deleting a folder must drop its link to the note, not only the folder itself.
        assertFalse(db.isTagLinked(noteId, recipes));
        for (TagBean t : db.getAllTags()) assertFalse("Recipes".equals(t.getTagName()));
        // button2 is the negative button; afterwards the fragment must be gone from the manager
        // and the drawer must no longer list the folder.
        dialog.getDialog().findViewById(android.R.id.button2).performClick();
        layout(main);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(AppUtils.dialogType));
        assertNull(find(main.getWindow().getDecorView(), "Recipes"));
    }

    /** Job: notes' folder links survive the update from version 9, which gives short note ids new ids. */
    @Test
    public void upgradeFromVersion9KeepsTheNotesFolderLinks() {
        // Writes a database named CopyManager by hand, with the older tables, one note with id 42
        // and folder 7 linking them. The test expects the next ClipboardDatabase open to upgrade
        // it.
        android.database.sqlite.SQLiteDatabase old = app.openOrCreateDatabase("CopyManager", 0, null);
        old.execSQL("CREATE TABLE copy_items(id INTEGER PRIMARY KEY, copy_text TEXT, cop_item_type TEXT, update_date DATETIME DEFAULT CURRENT_TIMESTAMP, color INTEGER, extra_info string)");
        old.execSQL("CREATE TABLE template_items(id INTEGER PRIMARY KEY, template_text_header TEXT, template_text TEXT, template_item_type TEXT, update_date DATETIME DEFAULT CURRENT_TIMESTAMP, color INTEGER, extra_info string)");
        old.execSQL("CREATE TABLE item_tag(id INTEGER PRIMARY KEY, tag_name TEXT, tag_setting TEXT)");
        old.execSQL("CREATE TABLE template_tag_conj(tag_id INTEGER, template_id INTEGER, PRIMARY KEY (tag_id, template_id))");
        old.execSQL("INSERT INTO template_items(id, template_text) VALUES (42, 'pancakes')");
        old.execSQL("INSERT INTO item_tag(id, tag_name) VALUES (7, 'Recipes')");
        old.execSQL("INSERT INTO template_tag_conj(tag_id, template_id) VALUES (7, 42)");
        // Sets SQLite's user_version, the number Android's open helpers compare with their schema
        // version. Closing releases the file before the app opens it.
        old.setVersion(9);
        old.close();

        // The note is found through getActiveItems because its id is expected to change. It must
        // no longer be 42 yet still be linked to folder 7, so the upgrade has to rewrite the link
        // table along with the note id.
        long noteId = ClipboardDatabase.getInstance().getActiveItems().get(0).getId();
        assertTrue(noteId != 42);
        assertTrue(ClipboardDatabase.getInstance().isTagLinked(noteId, 7));
    }

    private DialogFragment openDialog(AppMainActivity main) {
        layout(main);
        View item = find(main.getWindow().getDecorView(), app.getString(R.string.create_new_folder));
        while (!item.isClickable()) item = (View) item.getParent();
        item.performClick();
        // Showing a DialogFragment commits a fragment transaction that runs on the main looper, so
        // the looper must run before findFragmentByTag can see it.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(AppUtils.dialogType);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * Runs pending main-looper work, then measures the window at 720 pixels wide and 3000 high.
     * That is taller than a screen, so the drawer's entries get laid out and find can reach them.
     */
    private static void layout(AppMainActivity main) {
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 3000);
    }

    /**
     * A ListView creates row views only when it is laid out, so it is measured at 700 by 1200
     * pixels first. Returns null when no row shows that exact name, which the deletion checks rely
     * on.
     */
    private static View row(DialogFragment dialog, String name) {
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.tag_list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 700, 1200);
        return find(list, name);
    }

    /**
     * Looks the folder id up by name; fails the test with AssertionError if there is no such
     * folder. With duplicate names, the first one listed wins.
     */
    private long tagId(String name) {
        for (TagBean t : ClipboardDatabase.getInstance().getAllTags()) if (name.equals(t.getTagName())) return t.getTagId();
        throw new AssertionError("no tag " + name);
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly, case
     * included. Unlike StartApp.print it ignores visibility, and it returns null when nothing
     * matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
