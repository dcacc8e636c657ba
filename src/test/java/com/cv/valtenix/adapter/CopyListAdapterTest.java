/*
 * Drives the real AppMainActivity under Robolectric and checks the clip list through its views and
 * the database. Each case inserts rows with clip, starts the activity with start, and lays the
 * window out at a fixed 720 by 1280 so the RecyclerView binds the rows that row reads. Actions are
 * triggered by clicking views found by tag or id, or through ItemTouchCallback for drag and
 * selection, and results are checked on the adapter, the stored rows, started intents and shadow
 * dialogs. The static helpers are public, so other test classes can drive the screen the same way.
 */
package com.cv.valtenix.adapter;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.cv.valtenix.calendarstock.ColorPickerPalette;
import com.cv.valtenix.common.ItemTouchCallback;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.valtenix.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The clip list of the home screen (MainFragment in AppMainActivity) with its rows and actions. */
@RunWith(RobolectricTestRunner.class)
public class CopyListAdapterTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
    }

    /**
     * Writes the row into the database before the activity starts; the date string is both
     * creation and update date, and the dates each case picks fix the row order its assertions
     * expect.
     */
    public static CopyBean clip(long id, String text, int type, int color, String date) {
        CopyBean bean = new CopyBean(text, type);
        bean.setId(id);
        bean.setColor(color);
        bean.setCreateDate(date);
        bean.setUpdateDate(date);
        ClipboardDatabase.getInstance().insertCopyRow(bean);
        return bean;
    }

    public static AppMainActivity start() {
        // setup runs create, start and resume and makes the window visible, so the lists are
        // loaded before the first layout.
        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        layout(activity);
        return activity;
    }

    public static void layout(Activity activity) {
        // Idles first so queued work is done, measures and lays out at a fixed size, then idles
        // again so work posted by the layout also completes.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        ShadowLooper.idleMainLooper();
    }

    public static RecyclerView clipList(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.copy_list_recycle_view);
    }

    public static View row(RecyclerView list, int position) {
        // Returns null for a row that is not laid out, so reading an off-screen row fails with
        // this message instead of a NullPointerException.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " on screen", holder);
        return holder.itemView;
    }

    public static String text(View row, int id) {
        // The id must name a TextView inside the row, or the cast fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> texts(CopyListAdapter adapter) {
        List<String> result = new ArrayList<>();
        for (CopyBean bean : adapter.getCopyItems()) {
            result.add(bean.getCopyText());
        }
        return result;
    }

    @Test
    public void clipListShowsClipsInOrderWithColourHtmlDateAndLoadsMoreAtTheEnd() {
        // Ids 3 and 2 dated 2099 sort first, ahead of fifteen fillers dated 2090, which make the
        // list long enough that its end is only reached by scrolling.
        clip(3, "<b>bold</b> clip", 2, Color.RED, "2099-01-03 10:00:00");
        clip(2, "plain clip", 1, 0, "2099-01-02 10:00:00");
        for (int i = 0; i < 15; i++) {
            // 10 + i keeps the seconds two-digit, from 10 at i = 0 to 24 at i = 14, so the strings
            // sort as text in the same order as in time.
            clip(100 + i, "filler " + i, 1, 0, "2090-01-01 10:00:" + (10 + i));
        }
        // Set before start so the rows are bound with the date line visible.
        AppUtils.getPreferences().putBoolean("SHOW_CREATION_DATE", true);
        AppMainActivity activity = start();
        RecyclerView list = clipList(activity);
        CopyListAdapter adapter = (CopyListAdapter) list.getAdapter();

        View first = row(list, 0);
        TextView content = (TextView) first.findViewById(R.id.copy_list_content);
        // The stored text holds b tags; the row shows it parsed as HTML, so the tags are gone and
        // characters 0 to 4, "bold", carry a StyleSpan.
        assertEquals("bold clip", content.getText().toString());
        assertTrue(((Spanned) content.getText()).getSpans(0, 4, StyleSpan.class).length > 0);
        assertEquals(Color.RED, ((CardView) first.findViewById(R.id.card_view_with_layout)).getCardBackgroundColor().getDefaultColor());
        TextView date = (TextView) first.findViewById(R.id.card_date_text);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals(AppUtils.formatDate("2099-01-03 10:00:00"), date.getText().toString());
        assertEquals("plain clip", text(row(list, 1), R.id.copy_list_content));
        // A stored colour of 0 is shown as a white card.
        assertEquals(Color.WHITE, ((CardView) row(list, 1).findViewById(R.id.card_view_with_layout)).getCardBackgroundColor().getDefaultColor());

        // a clip saved after the list was loaded (the oldest) comes in when the list is scrolled to the end
        int loaded = adapter.getItemCount();
        // Dated 2000, it sorts after every loaded row, so it can only arrive with the next load.
        clip(1, "oldest clip", 1, 0, "2000-01-01 10:00:00");
        // 20000 pixels is far more than the list's height, so the scroll reaches the end; idling
        // runs the main-thread work the scroll queued.
        list.scrollBy(0, 20000);
        ShadowLooper.idleMainLooper();
        // Exactly one new row, appended at index loaded.
        assertEquals(loaded + 1, adapter.getItemCount());
        assertEquals("oldest clip", adapter.getCopyItems().get(loaded).getCopyText());
    }

    @Test
    public void rowButtonsAndMorePopupStartTheirActionsWithTheClipText() {
        // A single clip, so row 0 is this one.
        clip(5, "Main Street 5", 1, 0, "2099-01-05 10:00:00");
        AppMainActivity activity = start();
        RecyclerView list = clipList(activity);
        View row = row(list, 0);

        // Buttons are found by tags that are action names, the same names handleActionAt takes
        // below.
        row.findViewWithTag("COPY").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Main Street 5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row.findViewWithTag("SHARE").performClick();
        // getNextStartedActivity consumes intents in order, so each check reads the intent of the
        // click just before it; share goes through a chooser whose EXTRA_INTENT holds the
        // ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Main Street 5", share.getStringExtra(Intent.EXTRA_TEXT));

        row.findViewWithTag("SEARCH").performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Main Street 5", search.getStringExtra(android.app.SearchManager.QUERY));

        // NEW EVENT has no button: the more popup lists it
        row.findViewById(R.id.more_option).performClick();
        // Idled so the popup is showing before the latest ListPopupWindow is read.
        ShadowLooper.idleMainLooper();
        android.widget.ListPopupWindow popup = shadowOf(app).getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        ListView actions = popup.getListView();
        MoreActionAdapter more = (MoreActionAdapter) actions.getAdapter();
        assertEquals("NEW EVENT", more.getAction(0).getSettingName());
        // Clicking item 0 starts the calendar insert intent with the clip text as the event title.
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Main Street 5", event.getStringExtra(android.provider.CalendarContract.Events.TITLE));

        // actions switched off by default take the same way when the popup offers them
        CopyListAdapter adapter = (CopyListAdapter) list.getAdapter();
        adapter.handleActionAt("MAP", 0);
        // The text is URL-encoded into the query, the spaces becoming %20.
        assertEquals("geo:0,0?q=Main%20Street%205", shadowOf(activity).getNextStartedActivity().getData().toString());
        // Only the action of the dial intent is checked.
        adapter.handleActionAt("CALL", 0);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        adapter.handleActionAt("TRANSLATE", 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("text=Main%20Street%205"));
    }

    private static ListView findList(View view) {
        // Depth-first: the first ListView in child order is returned, or null when the tree has
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void saveColourAndDeleteWithUndoChangeTheStoredClip() {
        clip(7, "keep this", 1, 0, "2099-01-07 10:00:00");
        AppMainActivity activity = start();
        RecyclerView list = clipList(activity);

        // The save button stores the clip as a note, found by scanning the stored note texts.
        row(list, 0).findViewWithTag("SAVE/FAVORITE").performClick();
        boolean saved = false;
        for (TemplateTextBean note : ClipboardDatabase.getInstance().searchTemplates(null, 0)) {
            saved |= "keep this".equals(note.getTemplateText());
        }
        assertTrue("clip saved as a note", saved);
        // the home screen's Notes tab shows it at once
        NoteListAdapter notes = (NoteListAdapter) NoteListAdapterTest.noteList(activity).getAdapter();
        boolean listed = false;
        for (TemplateTextBean note : notes.getNotes()) {
            listed |= "keep this".equals(note.getTemplateText());
        }
        assertTrue("note listed", listed);

        row(list, 0).findViewWithTag("SELECT COLOR").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerPalette palette = (ColorPickerPalette) dialog.findViewById(R.id.color_picker);
        int[] colors = com.valtenix.app.DeviceUtils.CardColors.getCardViewColors(activity);
        palette.getChildAt(0); // palette rows hold the swatches
        // Swatches are collected depth-first, so index 1 is the second swatch and must carry
        // colors[1] of the card palette.
        clickSwatch(palette, 1);
        // A fresh layout rebinds the row so its card shows the new colour.
        layout(activity);
        assertEquals(colors[1], ClipboardDatabase.getInstance().getCopyBeanById(null, 7).getColor());
        assertEquals(colors[1], ((CardView) row(list, 0).findViewById(R.id.card_view_with_layout)).getCardBackgroundColor().getDefaultColor());

        CopyListAdapter adapter = (CopyListAdapter) list.getAdapter();
        int count = adapter.getItemCount();
        // The row's delete takes no dialog: after idling the clip is gone from the adapter and the
        // database, with Undo offered on a snackbar.
        row(list, 0).findViewWithTag("DELETE").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(count - 1, adapter.getItemCount());
        assertFalse(texts(adapter).contains("keep this"));
        assertFalse(textsOf(ClipboardDatabase.getInstance().searchCopies(null, 0)).contains("keep this"));
        // Undo on the snackbar
        View snackbarAction = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertNotNull(snackbarAction);
        snackbarAction.performClick();
        ShadowLooper.idleMainLooper();
        // Undo puts the clip back at the top of the list and back into the database.
        assertEquals("keep this", adapter.getCopyItems().get(0).getCopyText());
        assertTrue(textsOf(ClipboardDatabase.getInstance().searchCopies(null, 0)).contains("keep this"));
    }

    public static void clickSwatch(android.view.ViewGroup palette, int index) {
        // Collects every ColorSwatch under the palette in child order; an index past the last
        // swatch throws IndexOutOfBoundsException.
        List<View> swatches = new ArrayList<>();
        collectSwatches(palette, swatches);
        swatches.get(index).performClick();
    }

    private static void collectSwatches(View view, List<View> out) {
        if (view instanceof com.cv.valtenix.calendarstock.ColorSwatch) {
            out.add(view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectSwatches(group.getChildAt(i), out);
            }
        }
    }

    public static List<String> textsOf(List<CopyBean> beans) {
        List<String> result = new ArrayList<>();
        for (CopyBean bean : beans) {
            result.add(bean.getCopyText());
        }
        return result;
    }

    @Test
    public void dragStoresTheCustomOrderAndTheListKeepsIt() {
        // The dates give the start order first, second, third at rows 0, 1 and 2.
        clip(3, "first", 1, 0, "2099-01-03 10:00:00");
        clip(2, "second", 1, 0, "2099-01-02 10:00:00");
        clip(1, "third", 1, 0, "2099-01-01 10:00:00");
        AppMainActivity activity = start();
        RecyclerView list = clipList(activity);
        CopyListAdapter adapter = (CopyListAdapter) list.getAdapter();
        ItemTouchCallback callback = new ItemTouchCallback(adapter);

        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(0);
        // Two moves carry the dragged row from 0 past 1 to 2, leaving second, third, first.
        callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(1));
        callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(2));
        // dropped while the move animation still runs: the order is saved once it ends
        View root = activity.getWindow().getDecorView();
        // Laid out without idling, so the item animator is still running when the drop comes.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        assertTrue(list.getItemAnimator().isRunning());
        callback.clearView(list, dragged);
        // Idling lets the animation finish, after which the new order is stored.
        ShadowLooper.idleMainLooper();

        // The drag also writes 6 to the SORT_BY preference, which persists alongside the stored
        // order.
        assertEquals(6, AppUtils.getPreferences().getInt("SORT_BY"));
        // The database returns the rows in the dragged order too, not by date.
        List<String> stored = textsOf(ClipboardDatabase.getInstance().searchCopies(null, 0)).subList(0, 3);
        assertEquals(java.util.Arrays.asList("second", "third", "first"), stored);
        // A second activity over the same database shows the same order, so it survives a fresh
        // screen.
        AppMainActivity again = start();
        CopyListAdapter reopened = (CopyListAdapter) clipList(again).getAdapter();
        assertEquals(java.util.Arrays.asList("second", "third", "first"), texts(reopened).subList(0, 3));
    }

    @Test
    public void multiSelectCountsDeletesColoursMergesConvertsSharesAndLeaves() {
        // The dates give alpha, beta, gamma at rows 0, 1 and 2.
        clip(3, "alpha", 1, 0, "2099-01-03 10:00:00");
        clip(2, "beta", 1, 0, "2099-01-02 10:00:00");
        clip(1, "gamma", 1, 0, "2099-01-01 10:00:00");
        AppMainActivity activity = start();
        RecyclerView list = clipList(activity);
        CopyListAdapter adapter = (CopyListAdapter) list.getAdapter();
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        ViewAnimator header = (ViewAnimator) activity.findViewById(R.id.selection_view_animator);

        // long press (the drag start) on row 0, then a tap on row 1
        callback.onSelectedChanged(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.ACTION_STATE_DRAG);
        layout(activity);
        // Putting row 0 in drag state starts selection as a long press would; the header then
        // shows child 1, the selection bar.
        assertEquals(1, header.getDisplayedChild());
        row(list, 1).findViewById(R.id.card_view_with_layout).performClick();
        assertEquals("2", ((TextView) header.findViewById(R.id.selected_count)).getText().toString());
        // While selecting, a long press no longer starts a drag.
        assertFalse(callback.isLongPressDragEnabled());

        // convert the selected clips into notes
        header.findViewById(R.id.selected_multi_fun).performClick();
        layout(activity);
        List<String> notes = new ArrayList<>();
        for (TemplateTextBean note : ClipboardDatabase.getInstance().searchTemplates(null, 0)) {
            notes.add(note.getTemplateText());
        }
        assertTrue(notes.contains("alpha") && notes.contains("beta"));
        // Converting also ends the selection: header back to child 0 and the action bar shown
        // again.
        assertEquals(0, header.getDisplayedChild());
        assertTrue(activity.getSupportActionBar().isShowing());

        // colour two rows
        select(callback, list, activity, 0, 1);
        header.findViewById(R.id.selected_set_color).performClick();
        AlertDialog colourDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Swatch 2 gives colors[2]; rows 0 and 1 are ids 3 (alpha) and 2 (beta), read back from
        // the database.
        clickSwatch((android.view.ViewGroup) colourDialog.findViewById(R.id.color_picker), 2);
        int colour = com.valtenix.app.DeviceUtils.CardColors.getCardViewColors(activity)[2];
        assertEquals(colour, ClipboardDatabase.getInstance().getCopyBeanById(null, 3).getColor());
        assertEquals(colour, ClipboardDatabase.getInstance().getCopyBeanById(null, 2).getColor());
        layout(activity);

        // share two rows
        select(callback, list, activity, 0, 1);
        header.findViewById(R.id.selected_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The selected texts are joined with newlines in row order.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("alpha\nbeta"));
        layout(activity);

        // merge two rows into one clip, keeping the originals
        select(callback, list, activity, 0, 1);
        header.findViewById(R.id.selected_merge).performClick();
        AlertDialog merge = ShadowAlertDialog.getLatestAlertDialog();
        // The merged clip is added to both the database and the list, as the checks below confirm.
        merge.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        layout(activity);
        boolean merged = false;
        for (CopyBean bean : ClipboardDatabase.getInstance().searchCopies(null, 0)) {
            merged |= bean.getCopyText().contains("alpha") && bean.getCopyText().contains("beta");
        }
        assertTrue("merged clip saved", merged);
        boolean listed = false;
        for (String text : texts(adapter)) {
            listed |= text.contains("alpha") && text.contains("beta");
        }
        assertTrue("merged clip listed", listed);

        // delete the selected row
        int count = adapter.getItemCount();
        // The last row is selected and its text read before the delete, so the check does not
        // depend on which row it was.
        select(callback, list, activity, count - 1);
        String last = adapter.getCopyItems().get(count - 1).getCopyText();
        header.findViewById(R.id.selected_delete).performClick();
        // Unlike the row button, deleting a selection asks first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        layout(activity);
        assertEquals(count - 1, adapter.getItemCount());
        assertFalse(textsOf(ClipboardDatabase.getInstance().searchCopies(null, 0)).contains(last));

        // back leaves the selection and restores the header
        select(callback, list, activity, 0);
        // back_from_selection leaves selection mode: header child 0 and long-press drag on again.
        header.findViewById(R.id.back_from_selection).performClick();
        layout(activity);
        assertEquals(0, header.getDisplayedChild());
        assertTrue(callback.isLongPressDragEnabled());
    }

    private static void select(ItemTouchCallback callback, RecyclerView list, Activity activity, int... positions) {
        // The first position starts selection through the drag state and the rest are added by
        // tapping their cards, so positions must not be empty.
        callback.onSelectedChanged(list.findViewHolderForAdapterPosition(positions[0]), ItemTouchHelper.ACTION_STATE_DRAG);
        layout(activity);
        for (int i = 1; i < positions.length; i++) {
            row(list, positions[i]).findViewById(R.id.card_view_with_layout).performClick();
        }
    }
}
