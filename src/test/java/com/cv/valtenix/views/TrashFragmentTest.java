/*
 * Runs AppMainActivity and opens the Trash screen by clicking its drawer entry. Clips and notes
 * are first inserted and soft-deleted, then their trash date is backdated with raw SQL on the
 * extra_info column. The tests check that opening the trash purges an item 31 days old and lists
 * the rest newest first. They also check per-row restore and delete, and that restore-all and
 * delete-all act only through a confirmation dialog. The helpers count and deleted read rows
 * straight from the copy_items and template_items tables, so results are checked in storage as
 * well as in the list.
 */
package com.cv.valtenix.views;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.model.TrashBean;
import com.valtenix.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TrashFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() {
        FreshProcess.reset();
        // The database instance is fetched after the reset, so every test uses the one created
        // from that point on.
        db = ClipboardDatabase.getInstance();
    }
    private ClipboardDatabase db;

    /** Opened from the drawer: old items purged, newest first, restore one, delete one. */
    @Test
    public void drawerTrashListsNewestFirstPurgesOldRestoresAndDeletesOne() {
        // setup() takes the activity through create, start and resume before the trash is opened.
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        long olderClip = trashClip("older clip", 2);
        long newerNote = trashNote("newer note", 1);
        // The trash dates are 2, 1 and 31 days old; the note, at 1 day, is the newest.
        long expiredClip = trashClip("expired clip", 31);

        ListView list = openTrash(main);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("newer note", ((TrashBean) list.getAdapter().getItem(0)).getContent());
        assertEquals("older clip", ((TrashBean) list.getAdapter().getItem(1)).getContent());
        // The clip trashed 31 days ago must be gone from the table, not just left out of the list.
        assertEquals(0, count("copy_items", expiredClip));

        rowView(list, 0).findViewById(R.id.trash_list_restore).performClick();
        // Restoring the top row, the note, clears its deleted flag and drops it from the list.
        assertEquals(0, deleted("template_items", newerNote));
        assertEquals(1, list.getAdapter().getCount());
        rowView(list, 0).findViewById(R.id.trash_list_delete).performClick();
        // Deleting from the trash removes the clip's row entirely, leaving the list empty and its
        // empty view showing.
        assertEquals(0, count("copy_items", olderClip));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    /** Restore all and delete all ask first; cancel keeps the trash. */
    @Test
    public void restoreAllAndDeleteAllAskFirst() {
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        long clip = trashClip("clip a", 1);
        long note = trashNote("note b", 1);
        ListView list = openTrash(main);

        shadowOf(main).clickMenuItem(R.id.all_restore);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_restore_Trash), shadowOf(dialog).getMessage().toString());
        // In this dialog the negative button is the one that carries out the restore, as the flags
        // and the empty list show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, deleted("copy_items", clip));
        assertEquals(0, deleted("template_items", note));
        assertEquals(0, list.getAdapter().getCount());

        // The same texts are trashed again and the returned ids are ignored; the assertions below
        // keep using the ids from the first calls.
        trashClip("clip a", 1);
        trashNote("note b", 1);
        shadowOf(main).clickMenuItem(R.id.all_delete);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button closes the dialog without deleting anything.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(1, count("copy_items", clip));
        shadowOf(main).clickMenuItem(R.id.all_delete);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_delete_Trash), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count("copy_items", clip));
        assertEquals(0, count("template_items", note));
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Climbs from the drawer label to its nearest clickable ancestor and clicks it. Pending
     * fragment transactions are run so TrashFragment is in content_frame, then the list is laid
     * out at 1000×2000 so its rows exist.
     */
    private ListView openTrash(AppMainActivity main) {
        View trash = EditViewActivityTest.findText(main.getWindow().getDecorView(), app.getString(R.string.trash));
        while (!trash.isClickable()) trash = (View) trash.getParent();
        trash.performClick();
        ShadowLooper.idleMainLooper();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TrashFragment);
        assertEquals("Trash", main.getTitle().toString());
        ListView list = (ListView) main.findViewById(R.id.trash_listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * The list is laid out again on every call because the adapter changes between calls. Child
     * index matches adapter position only while the list is unscrolled, which the content check
     * confirms.
     */
    private static View rowView(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(position);
        assertEquals(((TrashBean) list.getAdapter().getItem(position)).getContent(),
                ((TextView) row.findViewById(R.id.trash_list_content)).getText().toString());
        return row;
    }

    private long trashClip(String text, int daysAgo) {
        CopyBean clip = new CopyBean(text, 1);
        long id = db.insertCopy(clip);
        // The returned id is set on the bean before softDeleteCopy, which receives the bean rather
        // than the id.
        clip.setId(id);
        db.softDeleteCopy(clip);
        setTrashDate("copy_items", id, daysAgo);
        return id;
    }

    private long trashNote(String text, int daysAgo) {
        TemplateTextBean note = new TemplateTextBean();
        note.setTemplateText(text);
        long id = db.saveTemplate(note);
        db.softDeleteTemplate(note);
        setTrashDate("template_items", id, daysAgo);
        return id;
    }

    private void setTrashDate(String table, long id, int daysAgo) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The day count is multiplied as a long: 31 days is 2,678,400,000 ms, which is past the
        // int range. The result is formatted in UTC as "yyyy-MM-dd HH:mm:ss" before it is written.
        String date = f.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        db.getWritableDatabase().execSQL("UPDATE " + table + " SET extra_info = ? WHERE id = ?", new Object[]{date, id});
    }

    /**
     * Returns 1 while the row exists and 0 after it is removed.
     */
    private int count(String table, long id) {
        android.database.Cursor c = db.getWritableDatabase().rawQuery("SELECT count(*) FROM " + table + " WHERE id = ?", new String[]{String.valueOf(id)});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * The row must exist, because the result of moveToFirst is not checked before the deleted flag
     * is read.
     */
    private int deleted(String table, long id) {
        android.database.Cursor c = db.getWritableDatabase().rawQuery("SELECT deleted FROM " + table + " WHERE id = ?", new String[]{String.valueOf(id)});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
