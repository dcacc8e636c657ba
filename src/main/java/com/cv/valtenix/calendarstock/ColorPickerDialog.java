/*
 * A DialogFragment that lays out a colour palette and returns the chosen colour. newInstance()
 * stores its arguments in the fragment's Bundle and also reads them at once; onCreate() reads them
 * again after the fragment is recreated, and a saved selection then overrides the argument one.
 * onCreateDialog() builds the palette with this dialog as the swatch listener, and a tap comes
 * back through onColorSelected(), which notifies the listener and dismisses. The listener is not
 * part of the saved state, so after recreation it is null until set again.
 */
package com.cv.valtenix.calendarstock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.valtenix.app.R;

/**
 * A dialog showing a {@link ColorPickerPalette}. A tap on a swatch selects that colour, reports
 * it to the listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment implements ColorSwatch.ColorSelectionListener {

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    private int titleResId;
    private int[] colors;
    private int selectedColor;
    private int columns;
    private int size;

    private ColorPickerPalette palette;
    private ColorSwatch.ColorSelectionListener listener;

    public ColorPickerDialog() {
    }

    /**
     * @param size 1 for large swatches, anything else for small ones (see ColorPickerPalette)
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        dialog.setArguments(args);
        // Read at once so the fields, and setColor(), are usable before onCreate() runs.
        dialog.readArguments(args);
        return dialog;
    }

    private void readArguments(Bundle args) {
        titleResId = args.getInt(KEY_TITLE_ID);
        colors = args.getIntArray(KEY_COLORS);
        selectedColor = args.getInt(KEY_SELECTED_COLOR);
        columns = args.getInt(KEY_COLUMNS);
        size = args.getInt(KEY_SIZE);
    }

    public void setColorSelectionListener(ColorSwatch.ColorSelectionListener listener) {
        this.listener = listener;
    }

    /** The colour shown as selected. */
    public void setColor(int color) {
        // An unchanged colour does nothing. A shown palette is redrawn with the new selection;
        // before the dialog exists only the field changes, and onCreateDialog() uses it later.
        if (selectedColor != color) {
            selectedColor = color;
            if (palette != null) {
                palette.setColors(colors, selectedColor);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            readArguments(getArguments());
        }
        if (savedInstanceState != null) {
            // The saved selection overrides the argument, so a colour chosen before a rotation
            // survives it; the argument value is the default when the key is missing.
            selectedColor = savedInstanceState.getInt(KEY_SELECTED_COLOR, selectedColor);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Inflated with a null parent because AlertDialog takes the view through setView().
        View view = LayoutInflater.from(activity).inflate(R.layout.calendar_color_picker_dialog, null);
        ProgressBar progress = (ProgressBar) view.findViewById(android.R.id.progress);
        palette = (ColorPickerPalette) view.findViewById(R.id.color_picker);
        // Passing this dialog as the listener routes swatch taps to onColorSelected().
        palette.configure(size, columns, this);
        // The progress bar is hidden at once because the colours are already known.
        progress.setVisibility(View.GONE);
        palette.setColors(colors, selectedColor);
        palette.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view);
        // 0 means no title resource was given, so the dialog has no title.
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        return builder.create();
    }

    @Override
    public void onColorSelected(int color) {
        // The listener hears the colour before the dialog closes; with no listener the dialog just
        // selects the colour and closes.
        if (listener != null) {
            listener.onColorSelected(color);
        }
        setColor(color);
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selection is saved; everything else comes back from the arguments.
        outState.putInt(KEY_SELECTED_COLOR, selectedColor);
    }
}
