/*
 * A settings screen with three switches, each mirroring one boolean preference: the bubble
 * gesture, keeping source formatting, and showing the creation date. onCreateView sets up the
 * device-policy handles and the switches, and each switch writes its new state straight back
 * through AppUtils.getPreferences(). onActivityResult then re-syncs the gesture switch and its
 * preference with whether LockAdminReceiver is an active device admin. Changing the creation-date
 * switch also broadcasts list refresh messages on the default EventBus.
 */
package com.cv.valtenix.views;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.service.LockAdminReceiver;

import org.greenrobot.eventbus.EventBus;

/**
 * Settings screen whose switches write straight into the preferences (AppUtils.getPreferences()).
 */
public class AdvanceSettingsFragment extends Fragment {
    /**
     * Kept as a field, unlike the other switches, so onActivityResult can update it; it stays null
     * until onCreateView has run, hence the null checks there.
     */
    private Switch gestureSwitch;
    /**
     * Both device-policy handles are assigned in onCreateView and read in onActivityResult to ask
     * whether this app's admin receiver is active.
     */
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 0 is the only one handled; the admin state decides the result, not
        // resultCode or data, so a cancelled dialog still yields false unless the admin was
        // already active.
        if (requestCode == 0) {
            if (devicePolicyManager.isAdminActive(adminComponent)) {

                // Enabled only once the system reports the admin active, so the preference and
                // switch agree with the real admin state.
                AppUtils.getPreferences().putBoolean("BUBBLE_GESTURE", true);
                // If setChecked changes the switch, it also fires the listener set in
                // onCreateView, which writes the same value again.
                if (gestureSwitch != null)
                    gestureSwitch.setChecked(true);

            } else {
                // Inactive admin forces the gesture off in both the switch and the stored
                // preference.
                if (gestureSwitch != null)
                    gestureSwitch.setChecked(false);

                AppUtils.getPreferences().putBoolean("BUBBLE_GESTURE", false);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.advance_settings_layout, container, false);
        getActivity().setTitle(R.string.advance_settings);
        devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(getActivity(), LockAdminReceiver.class);

        gestureSwitch = (Switch) view.findViewById(R.id.bubble_enable_gesture);
        // The initial state is applied before the listener is attached, so restoring the saved
        // value does not write it back.
        gestureSwitch.setChecked(AppUtils.getPreferences().getBoolean("BUBBLE_GESTURE"));
        gestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppUtils.getPreferences().putBoolean("BUBBLE_GESTURE", true);
                } else {
                    AppUtils.getPreferences().putBoolean("BUBBLE_GESTURE", false);
                }
            }
        });

        Switch keepStyle = (Switch) view.findViewById(R.id.keep_source_formatting);
        // Same order as the gesture switch: read the stored flag, then attach the writer.
        keepStyle.setChecked(AppUtils.getPreferences().getBoolean("KEEP_SOURCE_FORMATING"));
        keepStyle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppUtils.getPreferences().putBoolean("KEEP_SOURCE_FORMATING", true);
                } else {
                    AppUtils.getPreferences().putBoolean("KEEP_SOURCE_FORMATING", false);
                }
            }
        });

        Switch creationDate = (Switch) view.findViewById(R.id.show_creation_date);
        creationDate.setChecked(AppUtils.getPreferences().getBoolean("SHOW_CREATION_DATE"));
        creationDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppUtils.getPreferences().putBoolean("SHOW_CREATION_DATE", true);
                } else {
                    AppUtils.getPreferences().putBoolean("SHOW_CREATION_DATE", false);
                }

                // After the preference is saved, four messages go out: notes config then notes
                // refresh, then clipboard config then clipboard refresh, with each config message
                // posted before its matching refresh.
                EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.NOTES_INIT_CONFIG));
                EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_NOTES_EXISTING_CRITERIA));

                EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.CLIPBOARD_INIT_CONFIG));
                EventBus.getDefault().post(new EventMessages.ListRefreshMessage(BusEvents.ListRefreshEvent.REFRESH_CLIPBOARD_EXISTING_CRITERIA));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
