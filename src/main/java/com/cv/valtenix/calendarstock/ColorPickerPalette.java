package com.cv.valtenix.calendarstock;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.valtenix.app.R;

/**
 *  A color picker custom view which creates an grid of color squares.  The number of squares per
 *  row (and the padding between the squares) is determined by the caller.
 */
public class ColorPickerPalette extends TableLayout {

    /**
     * Sizes, column count, description formats and listener stay unset until configure() runs, and
     * setColors() relies on all of them.
     */
    private int swatchSize;
    private int swatchMargin;
    private int columnCount;
    private String descriptionFormat;
    private String selectedDescriptionFormat;

    private ColorSwatch.ColorSelectionListener listener;

    public ColorPickerPalette(Context context) {
        super(context);
    }

    public ColorPickerPalette(Context context, AttributeSet attr) {
        super(context, attr);
    }

    // Creates a new row for the grid of color squares
    private TableRow createRow() {
        TableRow row = new TableRow(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(params);
        return row;
    }

    // Creates a squares of a certain diameter, color, and checkmark state based on whether or not it is selected
    private ColorSwatch createSwatch(int color, int selectedColor) {
        // Every color equal to selectedColor gets a checkmark, so duplicates in the array can show
        // more than one. The listener is captured here, so a later configure() does not reach
        // swatches already built.
        ColorSwatch swatch = new ColorSwatch(getContext(), color, color == selectedColor, listener);
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        swatch.setLayoutParams(params);
        return swatch;
    }

    /**
     * Rows run as a snake: even rows go left to right, odd rows right to left. Odd rows renumber
     * shade so the description follows screen position. With 4 columns, row 1 col 0 (the 5th
     * color) sits at the far right and is described as 8, and col 3 becomes 5.
     */
    private void setSwatchDescription(int row, int shade, int col, boolean selected, View swatch) {
        // Used for accessibility
        if (row % 2 != 0) {
            shade = (row + 1) * columnCount - col;
        }
        swatch.setContentDescription(selected ? String.format(selectedDescriptionFormat, shade) :
                String.format(descriptionFormat, shade));
    }

    // Inserts the swatch into the row
    private void addSwatchToRow(TableRow row, View swatch, int rowNum) {
        // Odd rows insert at index 0, pushing earlier cells right. This gives the right-to-left
        // order that setSwatchDescription numbers against.
        if (rowNum % 2 == 0) {
            row.addView(swatch);
        } else {
            row.addView(swatch, 0);
        }
    }

    // Create an empty cell
    private ImageView createEmptyCell() {
        // Same size and margins as a swatch, so a padded last row keeps its columns aligned.
        ImageView swatch = new ImageView(getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        swatch.setLayoutParams(params);
        return swatch;
    }

    /**
     * Initialize the palette, but don't add swatches just yet.  A size of 1 selects large
     * color swatches, any other value small ones.  number_of_columns indicates the number
     * of columns to show in the grid of colors.
     * ColorSelectionListener is the listener to attach to each color swatch.
     */
    public void configure(int size, int number_of_columns,
                          ColorSwatch.ColorSelectionListener listener) {
        this.columnCount = number_of_columns;
        Resources res = getResources();
        if (size == 1) {
            swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_large);
            swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_large);
        } else {
            swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_small);
            swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_small);
        }
        this.listener = listener;

        descriptionFormat = res.getString(R.string.color_swatch_description);
        selectedDescriptionFormat = res.getString(R.string.color_swatch_description_selected);
    }

    /**
     * Fills the grid with the given colors; the swatch whose color equals colorToCheck
     * is shown as selected.
     *
     * @param colors       - The set of colors to show in the grid.
     * @param colorToCheck - The color to be selected
     */
    public void setColors(int[] colors, int colorToCheck) {
        // A null array leaves the current grid untouched. An empty array clears it and adds no
        // rows.
        if (colors == null) {
            return;
        }
        removeAllViews();

        TableRow row = createRow();
        int swatchCount = 0;
        int rowNumber = 0;
        int tableElements = 0;
        for (int color : colors) {
            swatchCount++;
            View colorSwatch = createSwatch(color, colorToCheck);
            setSwatchDescription(rowNumber, swatchCount, tableElements, (color == colorToCheck), colorSwatch);
            addSwatchToRow(row, colorSwatch, rowNumber);
            tableElements++;
            if (tableElements == columnCount) {
                addView(row);
                row = createRow();
                rowNumber++;
                tableElements = 0;
            }
        }

        // If we have not finished the last row, fill it with empty cells
        if (tableElements > 0) {
            // Padding follows the row's direction, so on an odd row the empty cells end up on the
            // left.
            for (int i = tableElements; i != columnCount; i++) {
                addSwatchToRow(row, createEmptyCell(), rowNumber);
            }
            addView(row);
        }
    }
}
