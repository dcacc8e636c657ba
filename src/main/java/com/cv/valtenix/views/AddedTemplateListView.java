/*
 * Builds a note list screen: it inflates a layout, sets up a RecyclerView backed by a
 * NoteListAdapter, and adds swipe-to-refresh, ItemTouchHelper gestures and a floating add button.
 * The list shows as a linear list or a two-column staggered grid, chosen from the "layoutView"
 * preference at construction and switchable later through setLayoutType. Search state is held both
 * here and in the adapter's searchCriteria field. applySearch, clearSearch and resetSearch update
 * both copies before calling loadNotes, which queries ClipboardDatabase and replaces the adapter's
 * notes.
 */
package com.cv.valtenix.views;

import android.app.Service;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.valtenix.app.R;
import com.cv.valtenix.adapter.NoteListAdapter;
import com.cv.valtenix.common.CustomLinearLayoutManager;
import com.cv.valtenix.common.ItemTouchCallback;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.SearchCriteriaBean;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddedTemplateListView {
	private SearchCriteriaBean searchCriteria;
	private SwipeRefreshLayout refreshLayout;
	
	private RecyclerView recyclerView;
	private NoteListAdapter notesAdapter;
	private int spanCount = 6;
	private Context context;
	private ProgressBar progressBar;
	private View rootView;
	private FloatingActionButton addButton;
	/**
	 * Static, so it counts constructions across every instance of this class; it is used only in
	 * the log messages below.
	 */
	private static int instanceCount = 0;
	
	public AddedTemplateListView(Context context) {
		this.context = context;
		// inflate with a non-null root attaches the layout to that root and returns the root
		// itself, so rootView holds the parent and findViewById searches it.
		rootView = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme)).inflate(R.layout.added_template_list, AppUtils.getRootView(context));
		//Progress bar shown while loading
		progressBar = (ProgressBar)rootView.findViewById(R.id.recycleViewProgressBar);
		//creating new recycle view and adding layout manager		
		recyclerView = (RecyclerView)rootView.findViewById(R.id.note_list_recycle_view);
		recyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.cpb_white));
		// false tells the RecyclerView that adapter changes may change its own size, so it
		// re-measures itself.
		recyclerView.setHasFixedSize(false);

        refreshLayout=(SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        // Defaults to "listView" when the preference is unset; any other stored value selects the
        // two-column staggered grid.
        String currentLayout = AppUtils.getPreferences().getString("layoutView", "listView");
        if (currentLayout.equals("listView")) {
            recyclerView.setLayoutManager(new CustomLinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        }
		//Setting click listeners for add button to add new note
		addButton = (FloatingActionButton)rootView.findViewById(R.id.android_fab);
		addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createNewNote();
            }
		});
		
		//Setting long click listeners for add button to show tip for creating new note
		addButton.setOnLongClickListener(new View.OnLongClickListener() {
	        @Override
	        public boolean onLongClick(View v) {
	        	AppUtils.showMessageNear(context, v, context.getString(R.string.tip_create_note));
	            return true;
	        }
		});
			
		//Creating notes adapter for card view
		notesAdapter = new NoteListAdapter(context, this, recyclerView);
		// The callback is given the adapter, so drag and swipe gestures on rows are handled by
		// NoteListAdapter.
		ItemTouchCallback callback = new ItemTouchCallback(notesAdapter);
	    ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
	    touchHelper.attachToRecyclerView(recyclerView);
		
		recyclerView.setAdapter(notesAdapter);

		if(context instanceof Service) {
			AppUtils.logError("Instantiating Notes Card View From Service: Object Count " + ++instanceCount);
		} else {
			AppUtils.logError("Instantiating Notes Card View From Activity: Object Count " + ++instanceCount);
		}
					
		// Pull-to-refresh reloads through the adapter rather than loadNotes, so it neither checks
		// the scroll state nor touches the progress bar.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {			
			@Override
			public void onRefresh() {
		//code for refreshing
				getNotesAdapter().reloadNotes();
				// Turned off as soon as reloadNotes returns; the spinner stays visible only while
				// that call runs.
				refreshLayout.setRefreshing(false);
					
			}
		});
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
				
	}
	
	//Opening note add view and assigning id of -1 so that a new note will created in database
	//otherwise it will update an existing note if id of existing note passed
	private void createNewNote() {
		// The listener is set before notesAdapter is assigned in the constructor, so this null
		// check covers a click that arrives early.
		if(getNotesAdapter() == null) return;
		
		// -1 means no existing row is selected while the new note is being edited.
		getNotesAdapter().selectedPosition = -1;
		TemplateTextBean template = new TemplateTextBean();
		// When the list is filtered by a tag, the new template starts with that single tag so it
		// matches the current filter.
		if(searchCriteria != null && searchCriteria.getTagId() != null) {
			Set<TagBean> beanList = new HashSet<TagBean>();
			TagBean bean = new TagBean();
			bean.setTagId(searchCriteria.getTagId());
			bean.setTagName(searchCriteria.getTagName());
			beanList.add(bean);
			template.setTagBeanList(beanList);
			template.setTagNameString(searchCriteria.getTagName());
		}
		template.setId(-1);		
		getNotesAdapter().openNote(template);	
	}

	public void resetAddButton() {
		if(addButton != null) {
			addButton.setTranslationY(0);
		}
	}
	
	public void applySearch(SearchCriteriaBean searchCriteria) {
		if(getNotesAdapter() == null) return;
		
		this.searchCriteria = searchCriteria;
		// The adapter keeps its own reference to the criteria, so both copies must be updated
		// before the reload.
		getNotesAdapter().searchCriteria = searchCriteria;
        loadNotes();
	}
	
	public void setLayoutType(String layoutView) {
		if("listView".equals(layoutView)) {
			recyclerView.setLayoutManager(new CustomLinearLayoutManager(context));
		} else {
			recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		}
		// Called after the layout manager is swapped so the adapter can reapply its display
		// settings for the new layout.
		getNotesAdapter().applySettings();
	}

	/**
	 * With notify false the criteria are cleared but the visible list is left unchanged until the
	 * next load.
	 */
	public void clearSearch(boolean notify) {
		this.searchCriteria = null;
		getNotesAdapter().searchCriteria = null;
        if(notify) loadNotes();
	}	

	public NoteListAdapter getNotesAdapter() {
		return notesAdapter;
	}

	public View getRootView() {
		return rootView;
	}
	
	public void scrollToTop() {
		if(recyclerView != null) {
			recyclerView.scrollToPosition(0);
		}
	}
	
	/**
	 * Same as clearSearch(true).
	 */
	public void resetSearch() {
		this.searchCriteria = null;
		getNotesAdapter().searchCriteria = null;
        loadNotes();
	}
	
	public void refresh() {
		loadNotes();
	}

	public void loadNotes() {
		// Fixed at 0, so each load clears the adapter's notes and refills them from the first
		// result.
		int offset = 0;

		//If recycle view is currently moving then return
		if(recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) return;
		
		//Showing Progress
		if(progressBar != null) progressBar.setVisibility(View.VISIBLE);

		if(context != null && context instanceof Service) {
			AppUtils.logError("Loading Start Notes From DB for Service:" + offset + " to " + 5000);
		} else {
			AppUtils.logError("Loading Start Notes From DB: for Activity"+ offset + " to "+ 5000);
		}

        // A null criteria is passed through unchanged when no search is active.
        List<TemplateTextBean> listNotes = ClipboardDatabase.getInstance().searchTemplates(searchCriteria, offset);
		
		//Only updating the list if recycle view is not moving
		if(recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
			//Replacing the adapter's notes with the loaded ones
			if(!(listNotes == null || getNotesAdapter() == null || !getNotesAdapter().isNotInSelection())) {
				//If offset is zero then delete all cache content
				if(offset == 0) {
					getNotesAdapter().getNotes().clear();
					getNotesAdapter().notifyDataSetChanged();
				}
				
				//Adding loaded notes to cache content
				getNotesAdapter().getNotes().addAll(listNotes);
				
				getNotesAdapter().notifyDataSetChanged();
			}
		}
		
		//Hiding progress bar
		if(progressBar != null) {
			// Hidden on every path that reaches this point, including when the loaded list was
			// discarded.
			progressBar.setVisibility(View.GONE);	
		}
	}

}
