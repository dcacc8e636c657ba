/*
 * A popup panel, inflated from popup_layout under AppTheme, that holds the clipboard and note list
 * editors and switches its header between the main and edit forms. The constructor's context must
 * be the ClipboardControllerService, because the back-key handling casts it to reach the action
 * window, its pager adapter and its search popup. Back first leaves an editor page and otherwise
 * clears or closes search. A configuration change asks for the action window to be shown again
 * through the EventBus.
 */
package com.cv.valtenix.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.adapter.MainPagerAdapter;
import com.cv.valtenix.service.ClipboardControllerService;

import org.greenrobot.eventbus.EventBus;

public class BubblePopupView extends LinearLayout {
    CopyListView copyEditor;
    AddedTemplateListView noteEditor;
    private Context context;

    public BubblePopupView(Context context, CopyListView editClips, AddedTemplateListView editNote) {
        super(context);
        this.context = context;
        this.copyEditor = editClips;
        this.noteEditor = editNote;

        // Wrapping the context in AppTheme lets the inflated layout get themed attributes even
        // when the context is a service.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme));
        inflater.inflate(R.layout.popup_layout, this);
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Child 1 of the header switcher is the edit header and child 0 the main one; returning this
     * allows chained calls.
     */
    public BubblePopupView showEditHeader() {
        ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.header_switcher_view);
        viewAnimator.setDisplayedChild(1);
        return this;

    }

    public void showMainHeader() {
        ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.header_switcher_view);
        viewAnimator.setDisplayedChild(0);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the down event of Back is consumed here; its up event and every other key go to the
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // A pager adapter without multiple pages is taken to mean an editor page is open, so
            // Back returns to a list instead of touching search.
            if (((ClipboardControllerService) context).getActionWindow().pagerAdapter != null
                    && !((ClipboardControllerService) context).getActionWindow().pagerAdapter.hasMultiplePages()) {
                MainPagerAdapter pagerAdapter = ((ClipboardControllerService) context).getActionWindow().pagerAdapter;
                // Page 0 holds the clipboard list, page 1 the notes
                int position = 0;
                // For example, a page 0 tagged "copy_edit" refreshes the edited clip and keeps
                // position 0. "note_edit" reloads the note and moves to 1, and a missing page or
                // tag also gives 1.
                if (pagerAdapter.getPage(0) != null) {
                    Object tag = ((ClipboardControllerService) context).getActionWindow().pagerAdapter.getPage(0).getTag();
                    if (tag != null) {
                        String pageTag = (String) tag;
                        if (pageTag.equals("copy_edit")) {
                            copyEditor.getAdapter().refreshEditedItem();
                        } else {
                            // The edited note is reloaded only for "note_edit", but every other
                            // tag still moves to position 1.
                            if (pageTag.equals("note_edit"))
                                noteEditor.getNotesAdapter().reloadSelectedNote();
                            position = 1;
                        }
                    } else {
                        position = 1;
                    }
                } else {
                    position = 1;
                }
                ((ClipboardControllerService) context).getActionWindow().pagerAdapter.attachToPager(((ClipboardControllerService) context).getActionWindow().viewPager, position);
            } else if (((ClipboardControllerService) context).getActionWindow().searchPopup == null) {
                copyEditor.clearSearch(true);
                noteEditor.clearSearch(true);
            } else if (((ClipboardControllerService) context).getActionWindow().searchPopup != null)
                ((ClipboardControllerService) context).getActionWindow().dismissSearch();
            else
                ((ClipboardControllerService) context).getActionWindow().dismissSearch();

            // Returning true stops the Back press from propagating further once one of the
            // branches has handled it.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Posted after the superclass has handled the change, asking whatever listens for
        // SHOW_ACTION_WINDOW to show the window again.
        EventBus.getDefault().post(new EventMessages.ActionWindowMessage(BusEvents.ActionWindowEvent.SHOW_ACTION_WINDOW));


    }

}
