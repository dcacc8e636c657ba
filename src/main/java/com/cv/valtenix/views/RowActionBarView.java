/*
 * Manages the list of row actions such as COPY, SHARE and DELETE: it builds a default list, keeps
 * the saved order from the ROW_ACTION_SETTING preference in a static cache, and provides a
 * draggable view for reordering. createView fills a DynamicListView from loadActions. Moving an
 * item, or a change reported through onComplete, calls saveAndNotify, which stores the adapter's
 * list, replaces the cache and posts four list-refresh events. getFilteredActions gives callers
 * the cached or default list, optionally filtered for a host.
 */
package com.cv.valtenix.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.adapter.NoteListAdapter;
import com.cv.valtenix.adapter.RowActionAdapter;
import com.cv.valtenix.common.CompletionListener;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.model.RowActionModel;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class RowActionBarView implements CompletionListener {
	private Context context;
	private RowActionAdapter adapter;
	private DynamicListView listView;
	private Object host;
	/**
	 * Static and raw-typed: it is shared by all instances, filled lazily from preferences, and
	 * cast to a RowActionModel list on every read.
	 */
	private static ArrayList cachedActions;
	
	public RowActionBarView(Context context, Object host) {
		this.context = context;
		this.host = host;
	}

	/**
	 * Works on a copy so the cached list is never changed. It walks backwards so removing an
	 * element does not skip the next one. Disabled actions and PASTE are always dropped, and
	 * SAVE/FAVORITE too when the host is a NoteListAdapter.
	 */
	private ArrayList<RowActionModel> filterActions(ArrayList<RowActionModel> actions, Object host) {
		ArrayList<RowActionModel> newActions = new ArrayList<>(actions);
		
		// With no host, the copy is returned unfiltered, including disabled actions.
		if(host == null) return newActions;
		
        for (int i = newActions.size() - 1; i >= 0; --i) {
            if(!newActions.get(i).isEnabled()) {
            	newActions.remove(i);
            } else if(newActions.get(i).getSettingName().equals("PASTE")) {
            	newActions.remove(i);
            } else if(host instanceof NoteListAdapter && newActions.get(i).getSettingName().equals("SAVE/FAVORITE")) {
            	newActions.remove(i);
            }
        }
        
		return newActions;
	}
	
	private ArrayList<RowActionModel> getVisibleActions(boolean filter) {
		if(filter) {
			// Filters with the host given to the constructor, not the host passed to
			// getFilteredActions.
			return filterActions(defaultActions(), host);
		} else { 
			return defaultActions();
		}
	}
	
	private void addMissingDefaults(ArrayList<RowActionModel> actions) {
		ArrayList<RowActionModel> newDefaults = defaultActions();
		
		for(RowActionModel action : newDefaults) {
			// contains depends on RowActionModel's equality. Defaults not found in the saved list
			// are appended at its end, so the saved order stays ahead of them.
			if(!actions.contains(action)) actions.add(action);
		}
	}
	
	private void saveAndNotify() {
		if(adapter != null) {		
			ArrayList<RowActionModel> actions = adapter.getActions();
			// The saved list becomes the cache at once, so later reads in this process skip the
			// preference.
			AppUtils.getPreferences().putObjectList("ROW_ACTION_SETTING", new ArrayList<Object>(actions));
			cachedActions = actions;
		}
		
		EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.NOTES_INIT_CONFIG));
        EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_NOTES_EXISTING_CRITERIA));
        EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.CLIPBOARD_INIT_CONFIG));
        EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_CLIPBOARD_EXISTING_CRITERIA));
	}
	
	/**
	 * Item ids run 1 and 3 to 11 with no 2. MAP is added only when the maps app is present, and
	 * CALL and TRANSLATE start disabled.
	 */
	private ArrayList<RowActionModel> defaultActions() {
		ArrayList<RowActionModel> actions = new ArrayList<RowActionModel>();
		RowActionModel newAction;
		
		newAction = new RowActionModel();
		newAction.setItemId(1);
		newAction.setSettingName("COPY");
		newAction.setEnabled(true);
		actions.add(newAction);

		newAction = new RowActionModel();
		newAction.setItemId(3);
		newAction.setSettingName("SELECT COLOR");
		newAction.setEnabled(true);
		actions.add(newAction);
		
		newAction = new RowActionModel();
		newAction.setItemId(4);
		newAction.setSettingName("SAVE/FAVORITE");
		newAction.setEnabled(true);
		actions.add(newAction);
		
		newAction = new RowActionModel();
		newAction.setItemId(5);
		newAction.setSettingName("SHARE");
		newAction.setEnabled(true);
		actions.add(newAction);
				
		newAction = new RowActionModel();
		newAction.setItemId(6);
		newAction.setSettingName("DELETE");
		newAction.setEnabled(true);
		actions.add(newAction);
		
		newAction = new RowActionModel();
		newAction.setItemId(7);
		newAction.setSettingName("SEARCH");
		newAction.setEnabled(true);
		actions.add(newAction);
		
		if(isMapsInstalled()) {
			newAction = new RowActionModel();
			newAction.setItemId(8);
			newAction.setSettingName("MAP");
			newAction.setEnabled(true);
			actions.add(newAction);
		}
		
		newAction = new RowActionModel();
		newAction.setItemId(9);
		newAction.setSettingName("CALL");
		newAction.setEnabled(false);
		actions.add(newAction);
		
		newAction = new RowActionModel();
		newAction.setItemId(10);
		newAction.setSettingName("NEW EVENT");
		newAction.setEnabled(true);
		actions.add(newAction);
		
		newAction = new RowActionModel();
		newAction.setItemId(11);
		newAction.setSettingName("TRANSLATE");
		newAction.setEnabled(false);
		actions.add(newAction);
		
		
		return actions;
	}
	
	private boolean isMapsInstalled() {
		try {
	        // getApplicationInfo throws when the package is absent, and the catch turns that into
	        // false.
	        context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
	        return true;
	    } catch (Exception e) {
	    	return false;
	    }
	}

	private ArrayList<RowActionModel> loadActions() {
		try {
			if(cachedActions == null) {
				cachedActions = AppUtils.getPreferences().getObjectList("ROW_ACTION_SETTING", RowActionModel.class);
			}
			// A missing or empty saved list falls back to the defaults.
			if(cachedActions == null || cachedActions.size() <= 0) return defaultActions();
			
			//If setting is corrupted then returning default actions
			for(RowActionModel model : ((ArrayList<RowActionModel>)cachedActions)) {
				// One entry without a name discards the whole saved list in favour of the
				// defaults, while the cache keeps the saved entries.
				if(model.getSettingName() == null) return defaultActions();
			}
			
			//Adding default actions missing from the saved setting
			addMissingDefaults(cachedActions);
			
			return (ArrayList<RowActionModel>)cachedActions;
		} catch (Exception e) {
			// Also covers a stored list whose elements cannot be cast to RowActionModel.
			return defaultActions();
		}
	}
	
	public View createView(Context context) {
		this.context = context;
		LinearLayout linearLayout = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_actionbar_setting, null);
		listView = (DynamicListView)linearLayout.findViewById(R.id.row_action_bar_setting);

		listView.enableDragAndDrop();		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Dragging starts on a long press; the drop is reported to the item-moved listener
				// below.
				listView.startDragging(position);
				return true;
			}
		});
			
		// The adapter reports changes through onComplete, and each one saves the list the same way
		// a move does.
		adapter = new RowActionAdapter(context, loadActions());
		adapter.addChangeListener(this);
		listView.setAdapter(adapter);
		
		listView.setOnItemMovedListener(new com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener() {
			@Override
			public void onItemMoved(int originalPosition, int newPosition) {
				saveAndNotify();
			}
		});
		
		return linearLayout;
	}
	
	/**
	 * Unlike loadActions, this does not add missing defaults, so callers get the saved list as
	 * stored.
	 */
	public ArrayList<RowActionModel> getFilteredActions(boolean filter, Object host) {
		try {
			if(cachedActions == null) {
				cachedActions = AppUtils.getPreferences().getObjectList("ROW_ACTION_SETTING", RowActionModel.class);
			}
			if(cachedActions == null || cachedActions.size() <= 0) return getVisibleActions(filter);
			
			//If setting is corrupted then returning default actions
			for(RowActionModel model : ((ArrayList<RowActionModel>)cachedActions)) {
				if(model.getSettingName() == null) return getVisibleActions(filter);
			}
			
			if(filter) {
				return filterActions((ArrayList<RowActionModel>)cachedActions, host);
			} else {
				// Returns the cached list itself, not a copy.
				return (ArrayList<RowActionModel>)cachedActions;
			}
		} catch (Exception e) {
			return getVisibleActions(filter);
		}
	}

	@Override
	public void onComplete() {
		saveAndNotify();
	}

}
