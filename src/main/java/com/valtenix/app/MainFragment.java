/*
 * Builds the home screen's two-page pager, the clip list and the note list, and keeps both in step
 * with the database. Folder arguments are read by updateTabAndTitle, which may run before or after
 * the view exists; the chosen tab is carried in currentTab across view recreation and in the saved
 * state across process recreation. onCreateView builds the lists, wires the tab strip and
 * registers for EventBus messages until onDestroyView. onResume reloads both lists unless the
 * static skipResumeRefresh flag asks it to skip once, leaving the edit's own ReloadMessage to
 * refresh just that row.
 */
package com.valtenix.app;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cv.valtenix.adapter.MainPagerAdapter;
import com.cv.valtenix.common.CustomViewPager;
import com.cv.valtenix.font.RobotoTextView;
import com.cv.valtenix.model.SearchCriteriaBean;
import com.cv.valtenix.views.AddedTemplateListView;
import com.cv.valtenix.views.CopyListView;
import com.cv.valtenix.views.PopupIconFactory;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home screen of the main activity: the clip list and the note list in two tabs, built from the
 * same list views the popup window uses. Opened from a drawer folder (arguments "folderId" and
 * "folderTitle"), the note list is filtered to that folder, the notes tab is shown and the folder
 * name becomes the title. Rows edited in EditViewActivity are reloaded when its ReloadMessage
 * arrives.
 */
public class MainFragment extends Fragment {
    /**
     * Set by the clip list just before it opens EditViewActivity. The next onResume then leaves the
     * lists as they are (the ReloadMessage has refreshed the edited row) and clears the flag.
     */
    public static boolean skipResumeRefresh = false;

    /**
     * Page positions shared by the pager, the tab provider, currentTab and the saved state.
     */
    private static final int TAB_CLIPBOARD = 0;
    private static final int TAB_NOTES = 1;

    private CopyListView copyListView;
    private AddedTemplateListView notesListView;
    private MainPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;

    private String folderId;
    private String folderTitle;
    /**
     * Outlives the view: onDestroyView copies the pager's page into it, so a view rebuilt from the
     * back stack opens on the same tab.
     */
    private int currentTab = TAB_CLIPBOARD;

    public MainFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the folder from the arguments: a folder selects the notes tab and its name as title.
     * It may run before the fragment is attached (DrawerManager calls it right after
     * setArguments), so views and the activity are touched only once they exist.
     */
    public void updateTabAndTitle() {
        Bundle arguments = getArguments();
        // Without arguments both fields become null, which means no folder: every note and the
        // activity's own title.
        folderId = arguments != null ? arguments.getString("folderId") : null;
        folderTitle = arguments != null ? arguments.getString("folderTitle") : null;
        if (isFolderView()) {
            // Only a folder forces the tab; without one currentTab keeps whatever it held, so
            // losing the folder does not switch back to the clip tab.
            currentTab = TAB_NOTES;
        }
        if (viewPager != null) {
            // The pager is null before onCreateView, which then applies currentTab itself.
            viewPager.setCurrentItem(currentTab);
        }
        // Before attachment the title is not set here; onResume sets it again, which covers that
        // case.
        if (isAdded() && getActivity() != null && isFolderView()) {
            getActivity().setTitle(folderTitle);
        }
    }

    private boolean isFolderView() {
        return !TextUtils.isEmpty(folderId);
    }

    /**
     * The folder filter for the note list, or null to show every note.
     */
    private SearchCriteriaBean getFolderCriteria() {
        if (!isFolderView()) {
            return null;
        }
        try {
            SearchCriteriaBean criteria = new SearchCriteriaBean();
            // The folder id arrives as a string; a non-numeric id such as "abc" throws here and
            // the note list is left unfiltered while the tab and title still show the folder.
            criteria.setTagId(Long.valueOf(folderId));
            criteria.setTagName(folderTitle);
            return criteria;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so a restored tab overrides the folder's choice: a folder view the user had
        // switched to the clip tab comes back on tab 0.
        updateTabAndTitle();
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("currentTab", currentTab);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main_fragment, container, false);

        // Built with the activity, so the adapters take their Activity branches (EditViewActivity,
        // the selection header in selection_view_animator, paging of R.id.pager).
        copyListView = new CopyListView(getActivity());
        notesListView = new AddedTemplateListView(getActivity());

        viewPager = (CustomViewPager) rootView.findViewById(R.id.pager);
        SmartTabLayout viewPagerTab = (SmartTabLayout) rootView.findViewById(R.id.main_tabs);
        // Tabs are inflated with the tab strip's own context so they take its theme.
        final LayoutInflater tabInflater = LayoutInflater.from(viewPagerTab.getContext());
        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup parent, int position, PagerAdapter adapter) {
                LinearLayout view = (LinearLayout) tabInflater.inflate(R.layout.icon_layout, parent, false);
                ImageView tabIcon = (ImageView) view.findViewById(R.id.slider_copy_icon);
                RobotoTextView tabText = (RobotoTextView) view.findViewById(R.id.tab_text);
                // The tab strip is drawn in the main colour, like the white popup icons.
                tabText.setTextColor(Color.WHITE);
                // Any position other than 0 is built as the notes tab.
                if (position == TAB_CLIPBOARD) {
                    tabIcon.setImageDrawable(PopupIconFactory.createPopupIcon(GoogleMaterial.Icon.gmd_assignment));
                    tabText.setText(R.string.clipboard);
                } else {
                    tabIcon.setImageDrawable(PopupIconFactory.createPopupIcon(GoogleMaterial.Icon.gmd_library_books));
                    // In a folder view the second tab carries the folder name instead of the notes
                    // label.
                    tabText.setText(isFolderView() ? folderTitle : getString(R.string.cap_notes));
                }
                return view;
            }
        });

        // The tab strip builds its tabs from the pager's adapter, so the adapter is set first.
        pagerAdapter = new MainPagerAdapter(getActivity(), copyListView, notesListView);
        // refreshPages runs before the adapter is handed to the pager, so the pager's first layout
        // already sees the refreshed pages.
        pagerAdapter.refreshPages(getActivity());
        viewPager.setAdapter(pagerAdapter);
        viewPagerTab.setViewPager(viewPager);
        // Applied after setViewPager so the tab strip's indicator starts on the restored or folder
        // tab rather than on tab 0.
        viewPager.setCurrentItem(currentTab);

        // The clip list starts from its default search; the note list gets the folder filter or,
        // with no folder or a non-numeric id, its default search.
        copyListView.resetSearch();
        SearchCriteriaBean folderCriteria = getFolderCriteria();
        if (folderCriteria != null) {
            notesListView.applySearch(folderCriteria);
        } else {
            notesListView.resetSearch();
        }

        // Registered for the life of the view, so edits made in EditViewActivity (which stops
        // this screen) still reach the lists.
        if (!EventBus.getDefault().isRegistered(this)) {
            // onCreateView can run again for the same fragment after onDestroyView; EventBus
            // throws if a registered subscriber registers again, hence the isRegistered check.
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFolderView() && getActivity() != null) {
            getActivity().setTitle(folderTitle);
        }
        // Being static, the flag is consumed by whichever resume sees it first, and only once.
        if (skipResumeRefresh) {
            skipResumeRefresh = false;
            return;
        }
        reloadLists();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewPager != null) {
            // Read from the pager, because currentTab is only synced from it in onDestroyView.
            outState.putInt("currentTab", viewPager.getCurrentItem());
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register in onCreateView, so a destroyed view's lists receive no further
        // messages.
        EventBus.getDefault().unregister(this);
        if (viewPager != null) {
            currentTab = viewPager.getCurrentItem();
        }
        super.onDestroyView();
    }

    /**
     * Reloads both lists from the database with their current criteria (the folder filter for
     * notes).
     */
    private void reloadLists() {
        if (copyListView != null) {
            copyListView.reloadData();
        }
        if (notesListView != null) {
            notesListView.refresh();
        }
    }

    /**
     * Sent by EditViewActivity when an edit ends: the edited row is reloaded (or dropped when it
     * was deleted); without a known row the whole list is reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMessages.ReloadMessage message) {
        // Reload types other than the two edited-row cases are ignored.
        if (message == null || message.reloadType == null) {
            return;
        }
        switch (message.reloadType) {
            case ACTIVITY_CLIPBOARD_RELOAD_EDITED_POSITION:
                if (copyListView != null && copyListView.getAdapter() != null) {
                    copyListView.getAdapter().refreshPendingItem();
                }
                break;
            case ACTIVITY_NOTES_RELOAD_EDITED_POSITION:
                if (notesListView != null && notesListView.getNotesAdapter() != null) {
                    notesListView.getNotesAdapter().onReturnFromEdit();
                }
                break;
        }
    }

    /**
     * Posted after saves, merges, sorts and row-action settings: the same cases as the service
     * handles for the popup window's lists, applied to this screen's two lists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMessages.ListRefreshMessage message) {
        // These cases use the list views without null checks; they are set whenever this
        // subscriber is registered, since registration spans onCreateView to onDestroyView.
        switch (message.refreshType) {
            case NOTES_INIT_CONFIG:
                notesListView.getNotesAdapter().applySettings();
                break;
            case REFRESH_NOTES_EXISTING_CRITERIA:
                notesListView.refresh();
                break;
            case CLIPBOARD_INIT_CONFIG:
                copyListView.getAdapter().loadSettings();
                break;
            case REFRESH_CLIPBOARD_EXISTING_CRITERIA:
                copyListView.reloadData();
                break;
            case NOTES_RELOAD_EDITED_POSITION:
                notesListView.getNotesAdapter().reloadSelectedNote();
                break;
            case CLIPBOARD_RELOAD_EDITED_POSITION:
                copyListView.getAdapter().refreshEditedItem();
                break;
        }
    }

    /**
     * First back press on the home screen: a multi-selection in either list is left.
     */
    public void handleBackPressed() {
        // Both lists are told to leave selection mode, whichever of them was selecting.
        if (copyListView != null && copyListView.getAdapter() != null) {
            copyListView.getAdapter().exitSelectionMode(true);
        }
        if (notesListView != null && notesListView.getNotesAdapter() != null) {
            notesListView.getNotesAdapter().exitSelectionMode(true);
        }
    }
}
