/*
 * Lists saved clipboard copies in a RecyclerView inside an inflated layout that also has
 * pull-to-refresh and a progress bar. Copies are read from ClipboardDatabase with the current
 * search criteria into the adapter's own list. setSearchCriteria, resetSearch, reloadData and
 * clearSearch(true) end in loadCopies, which replaces the list from offset 0. A scroll listener
 * calls loadMore to append the next batch, starting at the current list size. loadingMore,
 * allLoaded and totalCount are shared by the listener and loadMore, so paging is not started while
 * an append is flagged as running and stops after an append adds nothing.
 */
package com.cv.valtenix.views;

import android.app.Service;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.valtenix.app.R;
import com.cv.valtenix.adapter.CopyListAdapter;
import com.cv.valtenix.common.CustomLinearLayoutManager;
import com.cv.valtenix.common.ItemTouchCallback;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.SearchCriteriaBean;

import java.util.List;

public class CopyListView {

    /**
     * Static count of constructions in the process, used only in the log line below.
     */
    private static int instanceCount;

    private View rootView;
    private RecyclerView recyclerView;

    private SearchCriteriaBean searchCriteria;

    private SwipeRefreshLayout swipeRefreshLayout;
    private CopyListAdapter adapter;
    private Context context;
    private ProgressBar progressBar;

    private int lastVisiblePosition;
    private int itemCount;
    private boolean loadingMore;
    private boolean allLoaded;
    private int totalCount;
    /**
     * How many rows from the end trigger the next batch: with 40 items and the last visible row at
     * position 34, 40 <= 34 + 6 starts a load.
     */
    private int loadThreshold = 6;

    public CopyListView(Context context) {
        this.context = context;
        // Inflating through this wrapper styles the layout with AppTheme, whatever the theme of
        // the given context; as the log below shows, that context may be a Service.
        ContextThemeWrapper ctx = new ContextThemeWrapper(context, R.style.AppTheme);
        rootView = LayoutInflater.from(ctx).inflate(R.layout.copy_list, null);

        progressBar = (ProgressBar) rootView.findViewById(R.id.recycleViewProgressBar);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.copy_list_recycle_view);
        recyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.cpb_white));
        recyclerView.setHasFixedSize(false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.copy_swipeRefreshLayout);

        // Create LayoutManager
        if (AppUtils.getPreferences().getString("layoutView", "listView").equals("listView")) {
            // Any stored value other than listView, the default, gives a two-column vertical
            // staggered grid.
            recyclerView.setLayoutManager(new CustomLinearLayoutManager(context));
        } else {
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,
                    StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);
        }

        // Data adapter
        adapter = new CopyListAdapter(context, this, recyclerView);
        // Swipe and drag gestures on rows go through ItemTouchCallback, which acts on the adapter.
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        if (context instanceof Service)
            AppUtils.logError("Instantiating Copy Card View From Service: Object Count " + ++instanceCount);
        else
            AppUtils.logError("Instantiating Copy Card View From Activity: Object Count " + ++instanceCount);

        attachScrollListener();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads through the adapter rather than loadCopies and hides the
                // spinner at once.
                if (adapter != null) {
                    adapter.reloadItems();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void attachScrollListener() {

        // Captured once; setLayoutMode attaches the listener again with the new manager.
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // Clearing first leaves exactly one paging listener on the RecyclerView.
        recyclerView.clearOnScrollListeners();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Upward scrolls (negative dy) and downward steps under 10 px never trigger
                // paging.
                if (dy < 10) {
                    return;
                }

                try {
                    itemCount = layoutManager.getItemCount();

                    if (layoutManager instanceof LinearLayoutManager) {
                        lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else {
                        // For the staggered grid, the last visible position of the second span
                        // (index 1) is used, which relies on the two spans set up in this class.
                        lastVisiblePosition = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null)[1];
                    }

                    if (!loadingMore) {
                        if (itemCount <= (lastVisiblePosition + loadThreshold)) {
                            if (getAdapter() != null) {
                                // totalCount holds the list size before the append so that
                                // loadMore can tell whether anything was added.
                                totalCount = getAdapter().getCopyItems().size();
                            }

                            if (!allLoaded) {
                                // The flag is set before loadMore and cleared at its end, so no
                                // second append starts until the first one finishes.
                                loadingMore = true;
                                loadMore();
                            }

                        }
                    }
                } catch (Exception ex) {
                    Log.d("SMC", "Error while load more data" + ex.getMessage());
                }
            }
        });
    }

    private void loadCopies() {
        // Skip loading while the list is scrolling
        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Paging is enabled again on every reload, even if the shown list ends up unchanged.
        allLoaded = false;

        if (context != null && context instanceof Service)
            AppUtils.logError("Loading Start Notes From DB for Service:" + 0 + " to " + 5000);
        else
            AppUtils.logError("Loading Start Notes From DB: for Activity" + 0 + " to " + 5000);

        // Initial 5000 notes
        List<CopyBean> copyItems = null;

        if (ClipboardDatabase.getInstance() != null) {
            // Offset 0 fetches the first batch for the current criteria; null criteria are passed
            // through unchanged.
            copyItems = ClipboardDatabase.getInstance().searchCopies(searchCriteria, 0);
        }

        // To Avoid load item when recycle view is scrolling
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            // The new items are applied only if the query returned a list and the adapter reports
            // no selection in progress; otherwise the shown items stay as they were.
            if (copyItems != null && getAdapter() != null && getAdapter().isSelectionIdle()) {
                // Clear existing items
                getAdapter().getCopyItems().clear();
                getAdapter().notifyDataSetChanged();

                getAdapter().getCopyItems().addAll(copyItems);
                getAdapter().notifyDataSetChanged();
            }
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void loadMore() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Index start from 0
        int start = getAdapter().getCopyItems().size();
        int end = 5000;

        AppUtils.logError("Loading More. . . Copied Cliping From DB:" + start + " to " + end);

        List<CopyBean> copyItems = ClipboardDatabase.getInstance().searchCopies(searchCriteria, start);
        int totalItemCount = getAdapter().getCopyItems().size();
        if (getAdapter().getCopyItems() != null) {
            if (copyItems != null && copyItems.size() > 0) {
                // First add items
                getAdapter().getCopyItems().addAll(copyItems);
                getAdapter().notifyDataSetChanged();
                totalItemCount = getAdapter().getCopyItems().size();
            }
        }

        // Equal sizes mean the query added nothing, and this marks the list as fully loaded until
        // loadCopies resets the flag. Example: 120 items before the load and an empty result leave
        // 120 == 120.
        if (totalItemCount == totalCount) {
            allLoaded = true;
        }
        loadingMore = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public CopyListAdapter getAdapter() {
        return adapter;
    }

    public void setSearchCriteria(SearchCriteriaBean criteria) {
        searchCriteria = criteria;
        if (getAdapter() != null) {
            // The adapter keeps its own reference to the criteria, so both are set together.
            getAdapter().searchCriteria = criteria;
        }
        loadCopies();
    }

    public void setLayoutMode(String layoutMode) {
        if ("listView".equals(layoutMode))
            recyclerView.setLayoutManager(new CustomLinearLayoutManager(context));
        else {
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,
                    StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);
        }
        attachScrollListener();
        adapter.loadSettings();
    }

    /**
     * With reload false, only the criteria are dropped, and the shown items stay until the next
     * load.
     */
    public void clearSearch(boolean reload) {
        searchCriteria = null;
        if (getAdapter() != null) {
            getAdapter().searchCriteria = null;
        }

        if (reload) {
            loadCopies();
        }
    }

    public View getView() {
        return rootView;
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void resetSearch() {
        searchCriteria = null;
        if (getAdapter() != null) {
            getAdapter().searchCriteria = null;
        }
        loadCopies();
    }

    public void reloadData() {
        loadCopies();
    }
}
