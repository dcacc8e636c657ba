/*
 * A settings fragment with one switch that turns the clipboard notification on or off. The switch
 * starts from the ENABLE_NOTIFICATION preference, which defaults to true. Turning it on is refused
 * with a toast unless smart copy is enabled in AppSettings. Any accepted change writes the
 * preference and posts an EventBus message asking for the notification to be shown or closed.
 */
package com.cv.valtenix.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.service.ClipboardNotificationManager;

import org.greenrobot.eventbus.EventBus;

public class NotificationSettingsFragment extends Fragment {
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,final Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.notification_panel_settings, container, false);
        
    	Context context = getActivity();
    	getActivity().setTitle(context.getString(R.string.notification_setting));
    	
    	Switch enable_notification = (Switch)rootView.findViewById(R.id.enable_notification_visibility);
    	
		enable_notification.setChecked(AppUtils.getPreferences().getBoolean("ENABLE_NOTIFICATION", true));
    	enable_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reset to null on every toggle, including a refused one; onDestroy resets it too.
				ClipboardNotificationManager.notificationEnabled = null;
				if(isChecked) {
					if(!AppSettings.getInstance().isSmartCopyEnable()) {
						Toast.makeText(getActivity(), R.string.enable_smart_copy,
								Toast.LENGTH_SHORT).show();
						// Unchecking fires this listener again with isChecked false, which stores
						// false and posts the close message before the return below runs.
						buttonView.setChecked(false);
						return;
					}
					AppUtils.getPreferences().putBoolean("ENABLE_NOTIFICATION", true);
					// Posted after the preference is written, so subscribers that read
					// ENABLE_NOTIFICATION see the new value.
					EventBus.getDefault().post(new EventMessages.ClipboardNotificationMessage(BusEvents.ClipboardNotificationEvent.SHOW_CLIPBOARD_NOTIFICATION));
				} else {
					AppUtils.getPreferences().putBoolean("ENABLE_NOTIFICATION", false);
					EventBus.getDefault().post(new EventMessages.ClipboardNotificationMessage(BusEvents.ClipboardNotificationEvent.CLOSE_CLIPBOARD_NOTIFICATION));
				}
			}
		});
    
    	return rootView;
    }

	@Override
	public void onDestroy() {
		ClipboardNotificationManager.notificationEnabled = null;
		super.onDestroy();
	}

}
