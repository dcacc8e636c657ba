/*
 * Checks the popup window's search panel: the query text, a colour swatch and a folder narrow the
 * clip and note lists, the close button restores them, and each sort option orders both lists. The
 * popup comes from starting the clipboard service with a notification extra and laying out its
 * window, and other test classes reuse the static helpers here for that. List contents are read
 * from the adapters' items rather than from row views, and a forced measure and layout is needed
 * only where rows or spinner selections must exist.
 */
package com.cv.valtenix.views;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.cv.valtenix.adapter.CopyListAdapterTest;
import com.cv.valtenix.adapter.NoteListAdapterTest;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.service.ClipboardControllerService;
import com.valtenix.app.DeviceUtils;
import com.valtenix.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/** The search panel of the popup window narrows and restores both lists. */
@RunWith(RobolectricTestRunner.class)
public class SearchControllerTest {

    @Before
    public void setUp() {
        // Resets the process, so the rows each test seeds are the only ones besides any first-run
        // samples.
        FreshProcess.reset();
    }

    /**
     * Grants the overlay permission, then creates and starts the service with the
     * notificationEvent extra, so that it builds its popup window; the window is laid out before
     * it is returned.
     */
    static PopupWindowManager openPopup() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipboardControllerService.class)
                .putExtra("notificationEvent", true);
        ClipboardControllerService service = Robolectric.buildService(ClipboardControllerService.class, intent)
                .create().startCommand(0, 1).get();
        PopupWindowManager window = service.getActionWindow();
        layout(window.getView());
        return window;
    }

    /**
     * Idles before measuring so pending adapter updates land, and after layout so work posted
     * during layout also runs; 720 by 1280 is an exact size for the view.
     */
    static void layout(View view) {
        ShadowLooper.idleMainLooper();
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        ShadowLooper.idleMainLooper();
    }

    static List<String> clips(PopupWindowManager window) {
        List<String> texts = new ArrayList<>();
        // Reads the adapter's current items, so filtering shows up here even before the views are
        // laid out again.
        for (CopyBean bean : window.copyListView.getAdapter().getCopyItems()) {
            texts.add(bean.getCopyText());
        }
        return texts;
    }

    static List<String> notes(PopupWindowManager window) {
        List<String> texts = new ArrayList<>();
        for (TemplateTextBean bean : window.notesController.getNotesAdapter().getNotes()) {
            texts.add(bean.getTemplateText());
        }
        return texts;
    }

    /**
     * Depth-first and preorder, it checks the root itself first and returns the first match, or
     * null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View findText(View view, String text) {
        // Requires the whole text to match, so a label that contains the text but has more does
        // not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void textColourAndFolderNarrowBothListsAndClosingRestoresThem() {
        // The second card colour; the name "red" is only used to tell this clip apart from the
        // others.
        int red = DeviceUtils.CardColors.getCardViewColors(RuntimeEnvironment.getApplication())[1];
        long work = NoteListAdapterTest.folder("work");
        CopyListAdapterTest.clip(10, "red needle clip", 1, red, "2099-01-03 10:00:00");
        CopyListAdapterTest.clip(11, "other needle clip", 1, 0, "2099-01-02 10:00:00");
        CopyListAdapterTest.clip(12, "hay", 1, 0, "2099-01-01 10:00:00");
        // Only this note is placed in the "work" folder, which later lets the folder filter keep
        // exactly one note.
        NoteListAdapterTest.note(20, "h", "needle note in work", "2099-01-03 10:00:00", work);
        NoteListAdapterTest.note(21, "h", "needle note", "2099-01-02 10:00:00");
        NoteListAdapterTest.note(22, "h", "hay note", "2099-01-01 10:00:00");
        PopupWindowManager window = openPopup();
        // The totals include any rows present at the start, so the restore check compares sizes
        // rather than contents.
        int allClips = clips(window).size();
        int allNotes = notes(window).size();

        window.getView().findViewById(R.id.search_button).performClick();
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = panel.getContentView();
        // An upper-case query matching lower-case text shows the match ignores case; both lists
        // keep their seeded order, newest date first.
        find(content, EditText.class).setText("NEEDLE");
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("red needle clip", "other needle clip"), clips(window));
        assertEquals(java.util.Arrays.asList("needle note in work", "needle note"), notes(window));
        layout(window.getView());
        TextView first = (TextView) CopyListAdapterTest.row((android.support.v7.widget.RecyclerView) window.getView().findViewById(R.id.copy_list_recycle_view), 0)
                .findViewById(R.id.copy_list_content);
        assertEquals("red needle clip", first.getText().toString());
        // In "red needle clip" the match covers characters 4 to 9, so a foreground colour span
        // over the range 4 to 10 marks it.
        assertTrue("match highlighted", ((Spanned) first.getText()).getSpans(4, 10, ForegroundColorSpan.class).length > 0);

        // colour: the second card colour
        CopyListAdapterTest.clickSwatch((ViewGroup) find(content, com.cv.valtenix.calendarstock.ColorPickerPalette.class), 1);
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Collections.singletonList("red needle clip"), clips(window));
        CopyListAdapterTest.clickSwatch((ViewGroup) find(content, com.cv.valtenix.calendarstock.ColorPickerPalette.class), 1);
        ShadowLooper.idleMainLooper();

        // folder: narrows the notes
        Spinner folders = find(content, Spinner.class);
        // Selects the position whose item equals "work"; if no item matches, the selection is left
        // unchanged.
        for (int i = 0; i < folders.getCount(); i++) {
            if ("work".equals(folders.getItemAtPosition(i))) {
                folders.setSelection(i);
            }
        }
        // A Spinner delivers its selection change during layout, so the panel is laid out before
        // the notes are read.
        layout(content);
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Collections.singletonList("needle note in work"), notes(window));

        // The close button is found by its label, and closing must bring both lists back to their
        // starting sizes.
        findText(content, RuntimeEnvironment.getApplication().getString(R.string.close)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(allClips, clips(window).size());
        assertEquals(allNotes, notes(window).size());
    }

    /**
     * Sets every field that a sort option uses and inserts the row directly into the database.
     */
    private static TemplateTextBean noteRow(long id, String header, String text, int color, String created, String updated, int sequence) {
        TemplateTextBean bean = new TemplateTextBean();
        bean.setId(id);
        bean.setTemplateTextHeader(header);
        bean.setTemplateText(text);
        bean.setColor(color);
        bean.setCreateDate(created);
        bean.setUpdateDate(updated);
        bean.setItemSequence(sequence);
        ClipboardDatabase.getInstance().insertTemplateRow(bean);
        return bean;
    }

    private static void clipRow(long id, String text, int color, String created, String updated, int sequence) {
        // Takes the bean from the shared clip helper, sets the update date and sequence the sorts
        // need, and inserts it.
        CopyBean bean = CopyListAdapterTest.clip(id, text, 1, color, created);
        bean.setUpdateDate(updated);
        bean.setItemSequence(sequence);
        ClipboardDatabase.getInstance().insertCopyRow(bean);
    }

    @Test
    public void eachSortOrderOrdersBothLists() {
        int[] colors = DeviceUtils.CardColors.getCardViewColors(RuntimeEnvironment.getApplication());
        // The higher and lower of card colours 1 and 2, so the colour sort has a fixed order
        // whatever the colour values are.
        int high = Math.max(colors[1], colors[2]);
        int low = Math.min(colors[1], colors[2]);
        // Removes the first-run samples, so each list holds only the two rows seeded next.
        ClipboardDatabase.getInstance().trashAllCopies(); // the first-run samples
        ClipboardDatabase.getInstance().trashAllTemplates();
        // Each pair differs in created date, updated date, text, colour and sequence, so every
        // sort option puts a different row first.
        clipRow(31, "b clip", high, "2099-01-03 10:00:00", "2099-01-01 10:00:00", 1);
        clipRow(32, "a clip", low, "2099-01-02 10:00:00", "2099-01-03 10:00:00", 0);
        noteRow(41, "b", "a note", high, "2099-01-03 10:00:00", "2099-01-01 10:00:00", 1);
        noteRow(42, "a", "b note", low, "2099-01-02 10:00:00", "2099-01-03 10:00:00", 0);
        PopupWindowManager window = openPopup();
        window.getView().findViewById(R.id.search_button).performClick();
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();

        // The option at index i must store SORT_BY as i + 1, so the dialog's options are listed in
        // stored order from 1 to 6.
        int[] titles = {R.id.recent_title, R.id.created_title, R.id.title_title, R.id.content_title, R.id.color_title, R.id.custom_title};
        // Expected first clip and note for each option. For example, created puts "b clip" first
        // (created 01-03), updated puts "a clip" first (updated 01-03), the title sort puts the
        // note with header "a" ("b note") first, and the custom sort puts sequence 0 first.
        String[][] expected = {{"a clip", "b note"}, {"b clip", "a note"}, {"a clip", "b note"},
                {"a clip", "a note"}, {"b clip", "a note"}, {"a clip", "b note"}};
        for (int i = 0; i < titles.length; i++) {
            // The panel's sort label is clicked again on every pass, because each choice closes
            // the dialog it came from.
            findText(panel, RuntimeEnvironment.getApplication().getString(R.string.sort_by)).performClick();
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            dialog.findViewById(titles[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("sort " + (i + 1), i + 1, com.cv.valtenix.db.AppUtils.getPreferences().getInt("SORT_BY"));
            assertEquals("clips, sort " + (i + 1), expected[i][0], clips(window).get(0));
            assertEquals("notes, sort " + (i + 1), expected[i][1], notes(window).get(0));
        }
    }
}
