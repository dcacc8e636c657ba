/*
 * Shows the floating-bubble settings screen and writes each change back into the AppSettings
 * object, saving the whole object under the "AppSettings" preference key. Size, transparency,
 * style and colour changes also post REFRESH_BUBBLE on the EventBus so a running bubble redraws,
 * while switching the bubble off posts DESTROY_AND_RELEASE. Switching it on needs smart copy
 * enabled and, from API 23, the draw-over-apps permission. Without that permission a dialog sends
 * the user to system settings, and onActivityResult enables the bubble once the permission is
 * granted. Enabling goes through ClipboardControllerService with an "enableBubble" extra, not
 * through the bus.
 */
package com.cv.valtenix.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.valtenix.app.BusEvents;
import com.valtenix.app.DeviceUtils;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.calendarstock.ColorPickerDialog;
import com.cv.valtenix.calendarstock.ColorSwatch;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.service.ClipboardControllerService;

public class BubbleSettingsFragment extends Fragment {
    /**
     * Fetched from AppSettings.getInstance() in onCreateView; every listener below mutates it and
     * then persists the whole object, so all listeners share one copy.
     */
    private AppSettings settings;
    private Switch bubbleSwitch;
    private int bubbleColor;
    /**
     * Replaced by a new builder each time showOverlayPermissionDialog runs.
     */
    private AlertDialog.Builder permissionDialog = null;

    /**
     * Allow opens the system overlay settings for this package under request code 101, and the
     * result arrives in onActivityResult. Deny unchecks the switch, which fires the switch
     * listener with false and so saves the bubble as disabled.
     */
    private void showOverlayPermissionDialog() {
        permissionDialog = new AlertDialog.Builder(getContext());
        permissionDialog.setTitle(R.string.permission);
        permissionDialog.setCancelable(true);
        permissionDialog.setMessage(R.string.draw_over_other_app);
        permissionDialog.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                try {
                    // The permission is checked again, so a permission that is already granted
                    // skips the settings screen. A failure to launch that screen is only logged to
                    // Crashlytics, and the switch stays as it is.
                    if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(getActivity())) {// Marshmallow+
                        int REQUEST_CODE = 101;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });

        permissionDialog.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                if (bubbleSwitch != null) {
                    bubbleSwitch.setChecked(false);
                }
            }
        });
        permissionDialog.create().show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * From API 23 the switch is never shown on while overlays are not permitted, whatever value is
     * passed in. For example, a stored true with the permission revoked gives an unchecked switch.
     */
    private void setSwitchChecked(Switch switchView, boolean checked) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// Marshmallow+
            if (Settings.canDrawOverlays(getContext())) {
                switchView.setChecked(checked);
            } else {
                switchView.setChecked(false);
            }
        } else {
            switchView.setChecked(checked);
        }
    }

    /**
     * Saves the flag, then starts the service with the "enableBubble" extra set to true. Every
     * caller in this class passes true.
     */
    private void enableBubble(boolean checked) {
        settings.setBubblePointEnable(checked);
        AppUtils.getPreferences().putObject("AppSettings", settings);
        Intent service = new Intent(getActivity(), ClipboardControllerService.class);
        service.putExtra("enableBubble", true);
        getActivity().startService(service);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 101 is handled. The bubble is enabled only with the permission; without it
        // the switch goes off, and its listener saves the bubble as off.
        if (1 != requestCode && requestCode == 101) {
            // Below API 23 there is no overlay permission, so coming back from settings always
            // enables the bubble.
            if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(getContext())) {
                enableBubble(true);
            }
            if (bubbleSwitch != null) {
                // Once the listener is attached, a change to checked runs it again, which repeats
                // the smart-copy and permission checks. So enableBubble can run a second time, and
                // setSwitchChecked keeps the switch off while the permission is still missing.
                setSwitchChecked(bubbleSwitch, true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.floating_bubble_settings, container, false);
        Context context = getActivity();
        getActivity().setTitle(context.getString(R.string.floating_bubble_settings));
        settings = AppSettings.getInstance();

        bubbleSwitch = (Switch) rootView.findViewById(R.id.bubble_enable);
        // Runs before the listener is attached, so setting up the switch from stored state saves
        // nothing and shows no dialog.
        setSwitchChecked(bubbleSwitch, settings.getBubblePointEnable());
        bubbleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // With smart copy off, turning the switch on is refused with a toast. Resetting
                // the switch re-enters this listener with false, which saves the bubble as off and
                // posts DESTROY_AND_RELEASE.
                if (isChecked) {
                    if (!AppSettings.getInstance().isSmartCopyEnable()) {
                        Toast.makeText(getActivity(), R.string.enable_smart_copy, Toast.LENGTH_SHORT).show();
                        buttonView.setChecked(false);
                        return;
                    } else {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (Settings.canDrawOverlays(getContext())) {
                                enableBubble(isChecked);
                            } else {
                                // Nothing is saved on this path; enabling waits for the permission
                                // result in onActivityResult.
                                showOverlayPermissionDialog();
                            }
                        } else {
                            enableBubble(isChecked);
                        }
                    }

                } else {
                    // Turning the bubble off skips the service: the flag is saved directly and the
                    // bubble is told over the EventBus to destroy itself.
                    settings.setBubblePointEnable(isChecked);
                    AppUtils.getPreferences().putObject("AppSettings", settings);
                    org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.DESTROY_AND_RELEASE));
                }


            }
        });

        Switch fixedPointSwitch = (Switch) rootView.findViewById(R.id.pointer_point_adjust);
        // Changes here are only persisted; no refresh event is posted, so the bubble picks them up
        // only where its own code reads this setting.
        fixedPointSwitch.setChecked(settings.getBubblePositionAdjust());
        fixedPointSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setBubblePositionAdjust(isChecked);
                AppUtils.getPreferences().putObject("AppSettings", settings);
            }
        });

        SeekBar seekSize = (SeekBar) rootView.findViewById(R.id.pointer_size);
        seekSize.setProgress(settings.getBubblePointerSize());
        seekSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs for every progress step while dragging, so the object is saved and a
                // refresh is posted many times in one drag. FloatingBubbleController maps the raw
                // progress into its 20dp to 50dp size range.
                settings.setBubblePointerSize(i);
                AppUtils.getPreferences().putObject("AppSettings", settings);
                org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.REFRESH_BUBBLE));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        SeekBar seekTransparent = (SeekBar) rootView.findViewById(R.id.pointer_transparent);
        seekTransparent.setProgress(settings.getBubblePointAlpha());
        seekTransparent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // FloatingBubbleController uses the stored progress as image alpha and raises any
                // value at or below 55 to 55.
                settings.setBubblePointAlpha(i);
                AppUtils.getPreferences().putObject("AppSettings", settings);
                org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.REFRESH_BUBBLE));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // bubble style 2 is the outlined bubble, 1 the filled one
        RadioGroup rgStyle = (RadioGroup) rootView.findViewById(R.id.bubble_style);
        // Any stored style other than 2, including an unset value, selects the filled button.
        int checkedId = settings.getBubbleStyle() == 2 ? R.id.empty : R.id.filled;
        rgStyle.check(checkedId);
        rgStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's current checked id, not the callback argument; any button
                // other than empty maps to style 1.
                int setVal = group.getCheckedRadioButtonId() == R.id.empty ? 2 : 1;
                settings.setBubbleStyle(setVal);
                AppUtils.getPreferences().putObject("AppSettings", settings);
                org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.REFRESH_BUBBLE));

            }
        });

        final ImageView colorIcon = (ImageView) rootView.findViewById(R.id.color_picker_choise);

        // One dialog is built per created view and shown again on each icon click. Its last
        // argument is 1 on tablets and 2 otherwise.
        final ColorPickerDialog colorDialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                DeviceUtils.CardColors.getColorChoices(getActivity(), "setting"),
                0, 5, DeviceUtils.isTablet(getActivity()) ? 1 : 2);
        colorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorDialog.show(getActivity().getFragmentManager(), "cal");
            }
        });
        // The preview tint and the dialog's preselected colour both start from the stored colour.
        bubbleColor = settings.getBubbleColor();
        colorIcon.setColorFilter(bubbleColor);
        colorDialog.setColor(bubbleColor);

        colorDialog.setColorSelectionListener(new ColorSwatch.ColorSelectionListener() {

            @Override
            public void onColorSelected(int color) {
                // Keeps the field, the preview tint and the stored setting in step, then asks the
                // bubble to redraw.
                bubbleColor = color;
                colorIcon.setColorFilter(bubbleColor);
                settings.setBubbleColor(bubbleColor);
                AppUtils.getPreferences().putObject("AppSettings", settings);
                org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.REFRESH_BUBBLE));
            }
        });

        return rootView;
    }


}
