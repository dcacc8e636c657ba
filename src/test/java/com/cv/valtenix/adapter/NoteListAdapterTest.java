/*
 * Checks the home screen's note list and its add button under Robolectric. Each test first seeds
 * the shared ClipboardDatabase through the static note and folder helpers, then starts the main
 * activity through CopyListAdapterTest. It then either reads the rendered rows or drives the add
 * button and the multi-select header. Seeding always comes before the activity starts.
 * FreshProcess.reset runs before every test, so each test begins from the same reset state.
 */
package com.cv.valtenix.adapter;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.views.EditViewActivity;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.valtenix.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The note list of the home screen: rows with header, text and folders; the add button. */
@RunWith(RobolectricTestRunner.class)
public class NoteListAdapterTest {

    @Before
    public void setUp() {
        FreshProcess.reset();
    }

    /**
     * Inserts a note row with the caller's own id rather than a generated one, and uses the one
     * date for both created and updated. It then links each given folder id to the note; for
     * example, note(50, ..., work, home) writes row 50 and two links. The id is returned so a call
     * can be used inline.
     */
    public static long note(long id, String header, String text, String date, long... tagIds) {
        TemplateTextBean bean = new TemplateTextBean();
        bean.setId(id);
        bean.setTemplateTextHeader(header);
        bean.setTemplateText(text);
        bean.setCreateDate(date);
        bean.setUpdateDate(date);
        ClipboardDatabase.getInstance().insertTemplateRow(bean);
        for (long tagId : tagIds) {
            ClipboardDatabase.getInstance().addTagToTemplate(id, tagId);
        }
        return id;
    }

    /**
     * Returns the id that insertTag gives back; these ids are the tagIds later passed to note.
     */
    public static long folder(String name) {
        TagBean tag = new TagBean();
        tag.setTagName(name);
        return ClipboardDatabase.getInstance().insertTag(tag);
    }

    public static RecyclerView noteList(AppMainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.note_list_recycle_view);
    }

    @Test
    public void noteRowsShowHeaderTextAndFoldersAndAddOpensANewNote() {
        long work = folder("work");
        long home = folder("home");
        // The dates decide row order: note 50 is dated a day after note 49 and is expected at
        // position 0, above note 49.
        note(50, "Shopping", "milk and bread", "2099-02-02 10:00:00", work, home);
        note(49, "Plain", "no folders", "2099-02-01 10:00:00");
        AppMainActivity activity = CopyListAdapterTest.start();
        RecyclerView list = noteList(activity);

        View row = CopyListAdapterTest.row(list, 0);
        assertEquals("Shopping", CopyListAdapterTest.text(row, R.id.header_content));
        assertEquals("milk and bread", CopyListAdapterTest.text(row, R.id.note_content));
        ViewGroup folders = (ViewGroup) row.findViewById(R.id.tag_container);
        assertEquals(View.VISIBLE, folders.getVisibility());
        assertEquals(2, folders.getChildCount());
        // Only the presence of both names is asserted, not their order, so the two chip texts are
        // joined and checked by containment.
        String names = ((TextView) folders.getChildAt(0).findViewById(R.id.tag_text_view)).getText() + ","
                + ((TextView) folders.getChildAt(1).findViewById(R.id.tag_text_view)).getText();
        assertTrue(names, names.contains("work") && names.contains("home"));
        // A note without folders hides the folder container entirely (GONE), rather than showing
        // it empty.
        assertEquals(View.GONE, CopyListAdapterTest.row(list, 1).findViewById(R.id.tag_container).getVisibility());

        activity.findViewById(R.id.android_fab).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives a new bean through the "dataObject" extra; an id of -1 marks it as
        // not yet saved, and on the plain home list it carries no folders.
        TemplateTextBean fresh = (TemplateTextBean) edit.getSerializableExtra("dataObject");
        assertEquals(-1, fresh.getId());
        assertTrue(fresh.getTagBeanList() == null || fresh.getTagBeanList().isEmpty());
    }

    @Test
    public void addInAFolderViewStartsTheNoteInThatFolder() {
        long work = folder("work");
        note(60, "In work", "text", "2099-02-02 10:00:00", work);
        AppMainActivity activity = CopyListAdapterTest.start();
        // Once a folder view is open, the add button pre-fills the new note with that single
        // folder, both in its tag list and in its tag name string.
        com.valtenix.app.MainFragmentTest.openFolder(activity, "work");

        activity.findViewById(R.id.android_fab).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        TemplateTextBean fresh = (TemplateTextBean) edit.getSerializableExtra("dataObject");
        assertEquals(-1, fresh.getId());
        assertEquals(1, fresh.getTagBeanList().size());
        assertEquals(work, fresh.getTagBeanList().iterator().next().getTagId());
        assertEquals("work", fresh.getTagNameString());
    }

    @Test
    public void multiSelectAddsFoldersAndMergesNotesIntoOne() {
        long work = folder("work");
        note(91, "one", "first note", "2099-02-02 10:00:00");
        note(92, "two", "second note", "2099-02-01 10:00:00");
        AppMainActivity activity = CopyListAdapterTest.start();
        RecyclerView list = noteList(activity);
        // The callback is built directly over the list's adapter. Calling onSelectedChanged with
        // ACTION_STATE_DRAG on row 0 starts selection without a real drag gesture.
        com.cv.valtenix.common.ItemTouchCallback callback = new com.cv.valtenix.common.ItemTouchCallback((NoteListAdapter) list.getAdapter());
        View header = activity.findViewById(R.id.selection_view_animator);

        callback.onSelectedChanged(list.findViewHolderForAdapterPosition(0), android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_DRAG);
        CopyListAdapterTest.layout(activity);
        CopyListAdapterTest.row(list, 1).findViewById(R.id.card_view_with_layout).performClick();
        // The count of 2 comes from row 0, picked by the drag, plus row 1, added by the click.
        assertEquals("2", ((TextView) header.findViewById(R.id.selected_count)).getText().toString());

        // folders: tick "work" in the folder dialog and close it
        header.findViewById(R.id.selected_multi_fun).performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView folders = (android.widget.ListView) dialog.findViewById(R.id.tag_list_view);
        // A ListView creates no child rows until it is measured and laid out, so it is given a
        // fixed 700 by 1000 size before the rows are searched.
        folders.measure(0, 0);
        folders.layout(0, 0, 700, 1000);
        // If no row reads "work", workRow stays null and the click below throws, which fails the
        // test.
        View workRow = null;
        for (int i = 0; i < folders.getChildCount(); i++) {
            TextView name = (TextView) folders.getChildAt(i).findViewById(R.id.tag_name);
            if ("work".equals(name.getText().toString())) {
                workRow = name;
            }
        }
        workRow.performClick();
        // Closing with the negative button keeps the tick; the links to both selected notes are
        // already stored, as the next two checks show.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        CopyListAdapterTest.layout(activity);
        assertTrue(ClipboardDatabase.getInstance().isTagLinked(91, work));
        assertTrue(ClipboardDatabase.getInstance().isTagLinked(92, work));

        // merge and delete: one note holds both texts, the originals are gone
        callback.onSelectedChanged(list.findViewHolderForAdapterPosition(0), android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_DRAG);
        CopyListAdapterTest.layout(activity);
        CopyListAdapterTest.row(list, 1).findViewById(R.id.card_view_with_layout).performClick();
        header.findViewById(R.id.selected_merge).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        CopyListAdapterTest.layout(activity);
        int merged = 0;
        // Every note the search returns must have a new id, and exactly one of them may hold both
        // texts. This proves the originals were deleted and the merge produced a single note.
        for (TemplateTextBean bean : ClipboardDatabase.getInstance().searchTemplates(null, 0)) {
            String text = bean.getTemplateText();
            assertTrue(text, bean.getId() != 91 && bean.getId() != 92);
            if (text.contains("first note") && text.contains("second note")) {
                merged++;
            }
        }
        assertEquals(1, merged);
        // After the merge the selection header has gone back to its first child view.
        assertEquals(0, ((android.widget.ViewAnimator) header).getDisplayedChild());
    }
}
