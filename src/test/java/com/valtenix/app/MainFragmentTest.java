/*
 * Tests the home screen with data seeded through helpers of CopyListAdapterTest and
 * NoteListAdapterTest. Both the clip list and the note list show seeded rows. Picking a drawer
 * folder narrows the notes to that folder and moves the pager. A clip changed in the database
 * while the editor is open shows its new text once the main screen resumes. openFolder is public
 * so other tests can select a folder by its drawer title.
 */
package com.valtenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.cv.valtenix.adapter.CopyListAdapter;
import com.cv.valtenix.adapter.CopyListAdapterTest;
import com.cv.valtenix.adapter.MainPagerAdapter;
import com.cv.valtenix.adapter.NoteListAdapter;
import com.cv.valtenix.adapter.NoteListAdapterTest;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.IDrawerBeen;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.views.EditViewActivity;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The home screen of AppMainActivity: both lists, the drawer's folder filter, return from the editor. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @Before
    public void setUp() {
        FreshProcess.reset();
    }

    public static void openFolder(AppMainActivity activity, String name) {
        Drawer drawer = activity.drawerNavigator.drawer;
        IDrawerItem folder = null;
        // The loop keeps the last match, so of two folders with the same title the later one is
        // picked; the assert fails the test when none matches.
        for (IDrawerItem item : drawer.getDrawerItems()) {
            if (item instanceof IDrawerBeen && name.equals(((IDrawerBeen) item).getTitle())) {
                folder = item;
            }
        }
        assertNotNull("folder " + name + " in the drawer", folder);
        // Passing true as the second argument fires the drawer's click handling, as a user's tap
        // would.
        drawer.setSelectionAtPosition(drawer.getPosition(folder), true);
        // Lays the activity out again through CopyListAdapterTest.layout so rows reflect the new
        // selection.
        CopyListAdapterTest.layout(activity);
    }

    private static List<String> noteTexts(NoteListAdapter adapter) {
        List<String> texts = new ArrayList<>();
        for (TemplateTextBean note : adapter.getNotes()) {
            texts.add(note.getTemplateText());
        }
        return texts;
    }

    @Test
    public void homeShowsBothListsAndADrawerFolderFiltersTheNotesWithItsTitle() {
        long work = NoteListAdapterTest.folder("work");
        // Note 70 is in the work folder and note 71 in none, so filtering by work must drop only
        // note 71.
        NoteListAdapterTest.note(70, "A", "in work", "2099-02-02 10:00:00", work);
        NoteListAdapterTest.note(71, "B", "elsewhere", "2099-02-01 10:00:00");
        CopyListAdapterTest.clip(72, "a clip", 1, 0, "2099-02-03 10:00:00");
        AppMainActivity activity = CopyListAdapterTest.start();

        // Row 0 of the clip list shows the one seeded clip's text.
        assertEquals("a clip", CopyListAdapterTest.text(CopyListAdapterTest.row(CopyListAdapterTest.clipList(activity), 0), R.id.copy_list_content));
        NoteListAdapter notes = (NoteListAdapter) NoteListAdapterTest.noteList(activity).getAdapter();
        assertTrue(noteTexts(notes).contains("in work"));
        assertTrue(noteTexts(notes).contains("elsewhere"));

        openFolder(activity, "work");
        // Selecting the folder also sets the screen title to the folder's name.
        assertEquals("work", activity.getTitle().toString());
        NoteListAdapter filtered = (NoteListAdapter) NoteListAdapterTest.noteList(activity).getAdapter();
        assertEquals(java.util.Collections.singletonList("in work"), noteTexts(filtered));
        // Selecting a folder moves the pager to its second page.
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // pages built again keep one clip page and one note page
        MainPagerAdapter pages = (MainPagerAdapter) ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        pages.refreshPages(activity);
        assertEquals(2, pages.getCount());
    }

    @Test
    public void returningFromTheEditorRefreshesTheEditedRow() {
        CopyListAdapterTest.clip(80, "before edit", 1, 0, "2099-03-01 10:00:00");
        // The controller is kept so the activity can be paused, stopped and restarted around the
        // editor, as on a real return.
        ActivityController<AppMainActivity> main = Robolectric.buildActivity(AppMainActivity.class).setup();
        AppMainActivity activity = main.get();
        CopyListAdapterTest.layout(activity);
        RecyclerView clips = CopyListAdapterTest.clipList(activity);

        // Tapping the row's card starts EditViewActivity, and that intent is reused to build the
        // editor.
        CopyListAdapterTest.row(clips, 0).findViewById(R.id.card_view_with_layout).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), edit.getComponent().getClassName());
        // The main screen is paused and stopped as it would be under the editor, so any refresh
        // checked below comes from restart and resume.
        main.pause().stop();
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, edit).setup().get();
        // The clip is changed in the database directly while the editor is open, so the list can
        // only learn of it through the refresh on return.
        CopyBean changed = ClipboardDatabase.getInstance().getCopyBeanById(null, 80);
        changed.setCopyText("after edit");
        ClipboardDatabase.getInstance().saveCopy(changed);
        editor.onBackPressed();
        ShadowLooper.idleMainLooper();
        main.restart().resume();
        CopyListAdapterTest.layout(activity);

        // The adapter's data and the bound row both show the new text, so the adapter reloaded and
        // the row was bound again.
        CopyListAdapter adapter = (CopyListAdapter) clips.getAdapter();
        assertEquals("after edit", adapter.getCopyItems().get(0).getCopyText());
        assertEquals("after edit", CopyListAdapterTest.text(CopyListAdapterTest.row(clips, 0), R.id.copy_list_content));
    }
}
