/*
 * Builds the search panel on demand in onSearchClicked and keeps the filter state in fields: the
 * query in the text field, selectedColor and selectedTag. Every edit, colour tap or folder choice
 * goes through applySearch. applySearch either sends one SearchCriteriaBean to both list views or,
 * once every filter is empty, clears them a single time, tracked by the searching flag.
 * closeSearch resets the colour and folder state and drops the window, so the next onSearchClicked
 * builds a fresh panel. The sort button only opens DialogHelper's sort dialog.
 */
package com.cv.valtenix.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtenix.app.DeviceUtils;
import com.valtenix.app.R;
import com.cv.valtenix.calendarstock.ColorPickerPalette;
import com.cv.valtenix.calendarstock.ColorSwatch;
import com.cv.valtenix.common.DialogHelper;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.SearchCriteriaBean;
import com.cv.valtenix.model.TagBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The search UI of the popup window: a panel under the search button with a text field, the card
 * colours and the folders. Every change builds a SearchCriteriaBean and applies it to both the clip
 * list and the note list (the folder narrows the notes only, clips have no folders). closeSearch
 * hides the panel and clears the search of both lists.
 */
public class SearchController implements ColorSwatch.ColorSelectionListener {

    private final Context context;
    private final CopyListView copyListView;
    private final AddedTemplateListView notesView;

    private PopupWindow searchWindow;
    private EditText searchInput;
    private ColorPickerPalette colorPalette;
    private int[] colors;

    /**
     * 0 means no colour filter; applySearch and the palette both treat it that way.
     */
    private int selectedColor;
    private TagBean selectedTag;
    /**
     * Replaced each time the panel is built so spinner positions map onto it: position p, for p of
     * 1 or more, is tags.get(p - 1).
     */
    private List<TagBean> tags = new ArrayList<>();
    /**
     * Set once criteria were applied, so applySearch clears the lists only once when all filters
     * become empty again.
     */
    private boolean searching;

    public SearchController(Context context, CopyListView copyListView, AddedTemplateListView notesView) {
        this.context = context;
        this.copyListView = copyListView;
        this.notesView = notesView;
    }

    /**
     * Shows the search panel below the anchor (the search button) with the keyboard open.
     */
    public void onSearchClicked(View anchor) {
        // A second tap while the panel is showing does nothing, so the current query and filters
        // are kept.
        if (searchWindow != null && searchWindow.isShowing()) {
            return;
        }
        // The themed wrapper makes the widgets built in code take the app theme, whatever theme
        // context itself carries.
        Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
        int padding = dp(8);

        LinearLayout panel = new LinearLayout(themed);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

        // Text row: the query and a close button
        LinearLayout textRow = new LinearLayout(themed);
        textRow.setOrientation(LinearLayout.HORIZONTAL);
        textRow.setGravity(Gravity.CENTER_VERTICAL);
        // A new field is created each time the panel opens, so the query always starts empty.
        searchInput = new EditText(themed);
        searchInput.setHint(R.string.action_search);
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke re-runs the search with the trimmed text, so there is no
                // separate submit step.
                applySearch();
            }
        });
        // Zero width with weight 1 lets the field take all the width the close button leaves free.
        textRow.addView(searchInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView closeButton = new TextView(themed);
        closeButton.setText(R.string.close);
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing from the panel reloads both lists at once.
                closeSearch(true);
            }
        });
        textRow.addView(closeButton);
        panel.addView(textRow);

        // Colour row: a tap on a colour filters by it, a second tap on it removes the filter
        colors = DeviceUtils.CardColors.getCardViewColors(context);
        colorPalette = new ColorPickerPalette(themed);
        colorPalette.configure(2, Math.min(colors.length, 8), this);
        // selectedColor is passed in so a colour that is still set appears selected in the new
        // palette.
        colorPalette.setColors(colors, selectedColor);
        panel.addView(colorPalette);

        // Folder row: the first entry means every folder
        LinearLayout folderRow = new LinearLayout(themed);
        folderRow.setOrientation(LinearLayout.HORIZONTAL);
        folderRow.setGravity(Gravity.CENTER_VERTICAL);
        Spinner folderSpinner = new Spinner(themed, Spinner.MODE_DROPDOWN);
        List<String> folderNames = new ArrayList<>();
        // Position 0 is the all-folders entry, which shifts every real folder one place later than
        // its index in tags.
        folderNames.add(context.getString(R.string.folders));
        // Folders are re-read from the database each time the panel opens.
        tags = ClipboardDatabase.getInstance().getAllTags();
        for (TagBean tag : tags) {
            folderNames.add(tag.getTagName());
        }
        ArrayAdapter<String> folderAdapter = new ArrayAdapter<>(themed, android.R.layout.simple_spinner_item, folderNames);
        folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        folderSpinner.setAdapter(folderAdapter);
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The stored bean is compared by reference. The spinner's first callback, for
                // position 0 while no folder is set, therefore triggers no search.
                TagBean tag = position == 0 ? null : tags.get(position - 1);
                if (tag != selectedTag) {
                    selectedTag = tag;
                    applySearch();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        folderRow.addView(folderSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The sort order applies to both lists; the dialog refreshes them itself
        TextView sortButton = new TextView(themed);
        sortButton.setText(R.string.sort_by);
        sortButton.setPadding(padding, padding, padding, padding);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogHelper().showSortDialog(context);
            }
        });
        folderRow.addView(sortButton);
        panel.addView(folderRow);

        // The last argument makes the window focusable so the field can receive keyboard input.
        // The input-method settings below ask for the keyboard together with the panel.
        searchWindow = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        searchWindow.setOutsideTouchable(true);
        searchWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        searchWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The panel appears directly below anchor at full width, and the following requestFocus
        // puts the cursor into the field.
        searchWindow.showAsDropDown(anchor);
        searchInput.requestFocus();
    }

    @Override
    public void onColorSelected(int color) {
        // Tapping the current colour again toggles the filter off. For example, with red selected,
        // tapping red gives 0 and tapping blue gives blue.
        selectedColor = color == selectedColor ? 0 : color;
        if (colorPalette != null) {
            // The palette is redrawn with the new selection. It is null until the panel has been
            // built once.
            colorPalette.setColors(colors, selectedColor);
        }
        applySearch();
    }

    /**
     * Applies the current text, colour and folder to both lists; with nothing set, an active
     * search is cleared instead.
     */
    private void applySearch() {
        // Before the panel exists the query counts as empty. Surrounding spaces are trimmed, so a
        // query of only spaces applies no filter.
        String text = searchInput == null ? "" : searchInput.getText().toString().trim();
        if (TextUtils.isEmpty(text) && selectedColor == 0 && selectedTag == null) {
            // Only an active search is cleared, so repeated empty edits don't refresh the lists
            // every time.
            if (searching) {
                searching = false;
                copyListView.clearSearch(true);
                notesView.clearSearch(true);
            }
            return;
        }
        SearchCriteriaBean criteria = new SearchCriteriaBean();
        // The text is set even when empty, so a colour or folder filter on its own is sent with an
        // empty query.
        criteria.setSearchText(text);
        criteria.setColor(selectedColor);
        // Without a folder, the bean's tag fields stay unset.
        if (selectedTag != null) {
            criteria.setTagId(selectedTag.getTagId());
            criteria.setTagName(selectedTag.getTagName());
        }
        searching = true;
        // Both views receive the same bean, through differently named methods.
        copyListView.setSearchCriteria(criteria);
        notesView.applySearch(criteria);
    }

    /**
     * Hides the search panel and the keyboard and clears the search of both lists; with reload
     * they show their full contents again at once.
     */
    public void closeSearch(boolean reload) {
        if (searchWindow != null) {
            if (searchInput != null) {
                // The keyboard is hidden through the field's window token before the dismiss,
                // while the field is still attached.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
            if (searchWindow.isShowing()) {
                searchWindow.dismiss();
            }
            // Dropping the window makes the next onSearchClicked build a new panel, with an empty
            // field and freshly read folders.
            searchWindow = null;
        }
        // The state is reset even when no panel exists, so this call always leaves both lists
        // unfiltered.
        searching = false;
        selectedColor = 0;
        selectedTag = null;
        // With reload false, the caller clears the search without an immediate refresh of the
        // lists.
        copyListView.clearSearch(reload);
        notesView.clearSearch(reload);
    }

    /**
     * Converts dp to pixels for the current density, truncated to an int: dp(8) is 8 px at density
     * 1.0 and 24 px at 3.0.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
