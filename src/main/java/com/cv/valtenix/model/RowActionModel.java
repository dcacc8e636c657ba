/*
 * Stores one row-action setting (id, setting name, enabled flag) for Gson. Both resource getters
 * map the setting name to a glyph and a label through String switches, and equality uses that same
 * name. Renaming a stored setting therefore changes its icon, its label and which saved entry it
 * matches.
 */
package com.cv.valtenix.model;

import com.valtenix.app.R;

/**
 * One row action (COPY, SELECT COLOR, SAVE/FAVORITE, SHARE, DELETE, SEARCH, MAP, CALL, NEW EVENT,
 * TRANSLATE, PASTE, or HEADER: the more-actions row that opens the row-action settings). Stored
 * with Gson under "ROW_ACTION_SETTING"; resource ids are not stored but derived from the setting
 * name, so only the HEADER row uses the icon set on it.
 */
public class RowActionModel {

    private int itemId;
    private String settingName;
    private boolean enabled;
    /**
     * Marked transient, so Gson skips it and it stays 0 after loading until setIconRes is called.
     * It is returned only for a null name or a name outside the switch.
     */
    private transient int iconRes;

    public RowActionModel() {
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    /** The string resource of the action's icon-font glyph. */
    public int getIconRes() {
        // The null check must come first because a switch on a null String throws
        // NullPointerException. Names are compared with equals, so case and spacing must match
        // exactly.
        if (settingName == null) return iconRes;
        switch (settingName) {
            case "COPY": return R.string.material_icon_copy;
            case "SELECT COLOR": return R.string.material_icon_color;
            case "SAVE/FAVORITE": return R.string.material_icon_save;
            case "SHARE": return R.string.material_icon_share;
            case "DELETE": return R.string.material_icon_delete;
            case "SEARCH": return R.string.material_icon_search;
            case "MAP": return R.string.material_icon_map;
            case "CALL": return R.string.material_icon_call;
            case "NEW EVENT": return R.string.material_icon_event;
            case "TRANSLATE": return R.string.material_icon_translate;
            case "PASTE": return R.string.material_icon_paste;
            default: return iconRes;
        }
    }

    /** The string resource of the action's shown name. */
    public int getDisplaySettingNameRes() {
        // A null name, HEADER and any unknown name all get the view-settings label.
        if (settingName == null) return R.string.action_view_settings;
        switch (settingName) {
            case "COPY": return R.string.action_copy;
            case "SELECT COLOR": return R.string.action_select_color;
            case "SAVE/FAVORITE": return R.string.action_save;
            case "SHARE": return R.string.action_share;
            case "DELETE": return R.string.action_delete;
            case "SEARCH": return R.string.action_search;
            case "MAP": return R.string.action_map;
            case "CALL": return R.string.action_call;
            case "NEW EVENT": return R.string.action_new_event;
            case "TRANSLATE": return R.string.action_translate;
            case "PASTE": return R.string.action_paste;
            default: return R.string.action_view_settings;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RowActionModel)) return false;
        RowActionModel other = (RowActionModel) o;
        // Compares only the setting name, with null equal to null. Two models with the same name
        // but different ids or enabled flags are equal, for example in List.indexOf.
        return settingName == null ? other.settingName == null : settingName.equals(other.settingName);
    }

    @Override
    public int hashCode() {
        // Hashes the name only, 0 for null, which keeps it consistent with equals.
        return settingName == null ? 0 : settingName.hashCode();
    }
}
