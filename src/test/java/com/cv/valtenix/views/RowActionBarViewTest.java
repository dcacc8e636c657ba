/*
 * Opens the row-action settings dialog from the more popup of a clip row in the popup window,
 * reorders and disables actions there, and checks that every open clip and note list shows the
 * change. Clips, notes, the main activity and the popup are built with static helpers from the
 * other test classes, so the main screen's lists are already open while the settings change. A
 * second test checks that a recycled settings row takes the name and icon of its new item.
 */
package com.cv.valtenix.views;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.cv.valtenix.adapter.CopyListAdapterTest;
import com.cv.valtenix.adapter.NoteListAdapterTest;
import com.cv.valtenix.adapter.RowActionAdapter;
import com.cv.valtenix.model.RowActionModel;
import com.valtenix.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The row-action settings dialog, opened from a row's more popup in the popup window; it applies to every open list. */
@RunWith(RobolectricTestRunner.class)
public class RowActionBarViewTest {

    @Before
    public void setUp() {
        // Each test seeds its own rows, so the process is reset first.
        FreshProcess.reset();
    }

    @Test
    public void settingsDialogTurnsActionsOffAndOrdersThemForBothLists() {
        // One clip and one note are seeded, so every list has a row 0 to inspect.
        CopyListAdapterTest.clip(5, "a clip", 1, 0, "2099-01-05 10:00:00");
        NoteListAdapterTest.note(6, "h", "a note", "2099-01-05 10:00:00");
        // The main activity is started before the change, so its lists already exist and must pick
        // up the new settings.
        com.cv.valtenix.leftmenu.AppMainActivity main = CopyListAdapterTest.start();
        PopupWindowManager window = SearchControllerTest.openPopup();
        RecyclerView clips = (RecyclerView) window.getView().findViewById(R.id.copy_list_recycle_view);
        RecyclerView notes = (RecyclerView) window.getView().findViewById(R.id.note_list_recycle_view);
        // Before any change, row 0 of the clips list shows a COPY action.
        assertNotNull(CopyListAdapterTest.row(clips, 0).findViewWithTag("COPY"));

        // the more popup's last row opens the settings
        CopyListAdapterTest.row(clips, 0).findViewById(R.id.more_option).performClick();
        ListPopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        ListView moreList = more.getListView();
        // Index of the more popup's last row, which opens the settings dialog; performItemClick is
        // given a null view.
        int last = moreList.getAdapter().getCount() - 1;
        moreList.performItemClick(null, last, 0);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView settings = (ListView) dialog.findViewById(R.id.row_action_bar_setting);
        RowActionAdapter adapter = (RowActionAdapter) settings.getAdapter();
        assertEquals("COPY", ((RowActionModel) adapter.getItem(0)).getSettingName());

        // a drag swaps SHARE to the front (what the drop does to the list), the eye switches COPY off
        int share = -1;
        // Keeps the index of the last SHARE entry found.
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("SHARE".equals(((RowActionModel) adapter.getItem(i)).getSettingName())) {
                share = i;
            }
        }
        // Swapping positions 0 and share puts SHARE first and COPY where SHARE was. For example,
        // if SHARE was at 3, COPY is now at 3, which is why the row built next comes from position
        // share.
        adapter.swapItems(0, share);
        View copyRow = adapter.getView(share, null, settings);
        // The action_active control on COPY's row switches COPY off.
        copyRow.findViewById(R.id.action_active).performClick();
        ShadowLooper.idleMainLooper();
        // Both the popup and the main screen are laid out again, so their RecyclerViews bind fresh
        // rows carrying the new settings.
        SearchControllerTest.layout(window.getView());
        CopyListAdapterTest.layout(main);

        // the popup's lists and the main screen's, which was open meanwhile
        for (RecyclerView list : new RecyclerView[]{clips, notes, CopyListAdapterTest.clipList(main), NoteListAdapterTest.noteList(main)}) {
            View row = CopyListAdapterTest.row(list, 0);
            assertNull(row.findViewWithTag("COPY"));
            // The first slot, action_1, must now carry SHARE, and no view may be tagged COPY.
            assertEquals("SHARE", row.findViewById(R.id.action_1).getTag());
        }
        // A RowActionBarView built from scratch reads the saved settings, so SHARE coming first
        // proves the order was stored and not only held in the open views.
        assertEquals("SHARE", new RowActionBarView(RuntimeEnvironment.getApplication(), null)
                .getFilteredActions(true, null).get(0).getSettingName());
    }

    @Test
    public void pasteRowShowsItsOwnNameAndIconInARecycledRow() {
        RowActionModel copy = new RowActionModel();
        copy.setSettingName("COPY");
        RowActionModel paste = new RowActionModel();
        paste.setSettingName("PASTE");
        android.app.Application app = RuntimeEnvironment.getApplication();
        RowActionAdapter adapter = new RowActionAdapter(app, new java.util.ArrayList<>(java.util.Arrays.asList(copy, paste)));
        ListView list = new ListView(app);
        // The view built for COPY at position 0 is passed back as convertView for position 1, so
        // the check passes only if getView rewrites both the name and the icon.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(app.getString(R.string.action_paste), ((TextView) row.findViewById(R.id.action_name)).getText().toString());
        assertEquals(app.getString(R.string.material_icon_paste), ((TextView) row.findViewById(R.id.action_icon)).getText().toString());
    }
}
