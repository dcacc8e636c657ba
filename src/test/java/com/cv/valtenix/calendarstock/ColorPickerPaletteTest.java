/*
 * Checks the colour palette with three colours, green preselected. The swatches must form two
 * table rows, with the second row running right to left. Only the selected swatch may show its
 * checkmark, and tapping a swatch must pass its colour once to the listener given to configure.
 */
package com.cv.valtenix.calendarstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TableRow;

import com.valtenix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerPaletteTest {

    @Test
    public void showsOneSwatchPerColourChecksSelectedAndReportsTap() {
        final List<Integer> picked = new ArrayList<>();
        ColorPickerPalette palette = new ColorPickerPalette(RuntimeEnvironment.getApplication());
        palette.configure(2, 2, new ColorSwatch.ColorSelectionListener() {
            @Override
            public void onColorSelected(int color) {
                picked.add(color);
            }
        });
        // Two swatches fit in a row, so three colours need two rows: red and green in the first,
        // blue alone in the second.
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        palette.setColors(colors, 0xFF00FF00);

        assertEquals(2, palette.getChildCount());
        TableRow first = (TableRow) palette.getChildAt(0);
        TableRow second = (TableRow) palette.getChildAt(1);
        ColorSwatch red = (ColorSwatch) first.getChildAt(0);
        ColorSwatch green = (ColorSwatch) first.getChildAt(1);
        // the second row runs right to left: the blue swatch stands at its end, an empty cell before it
        ColorSwatch blue = (ColorSwatch) second.getChildAt(1);
        // The cell before blue is a filler view, not a swatch, so the lone swatch sits at the
        // row's end.
        assertTrue(!(second.getChildAt(0) instanceof ColorSwatch));

        assertEquals(View.GONE, red.findViewById(R.id.color_picker_checkmark).getVisibility());
        // The checkmark follows the second argument of setColors, so it shows only on green.
        assertEquals(View.VISIBLE, green.findViewById(R.id.color_picker_checkmark).getVisibility());
        assertEquals(View.GONE, blue.findViewById(R.id.color_picker_checkmark).getVisibility());

        // One tap gives exactly one callback, carrying the tapped swatch's colour.
        blue.performClick();
        assertEquals(1, picked.size());
        assertEquals(0xFF0000FF, (int) picked.get(0));
    }
}
