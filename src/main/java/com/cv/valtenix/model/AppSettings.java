/*
 * Holds the user's settings as plain fields with defaults and reads them back through
 * getInstance(). Each call deserializes a fresh object from the preferences. It falls back to a
 * new default object when nothing is stored or reading fails, so a change reaches other readers
 * only after it is saved.
 */
package com.cv.valtenix.model;

import android.content.Context;

import com.cv.valtenix.db.AppUtils;

/**
 * The app's settings, kept as one JSON document (Gson) in the preferences under "AppSettings".
 * The settings screens change the instance they got and save it with
 * AppUtils.getPreferences().putObject("AppSettings", settings); getInstance() reads the stored one, so
 * every reader sees the last save. Values never saved keep the defaults below.
 */
public class AppSettings {

    public static final String KEY = "AppSettings";

    /**
     * The field names are the JSON keys Gson writes, so renaming a field makes its saved value
     * read back as the default.
     */
    private boolean smartCopyEnable = true;
    private boolean otpSmsReader = true;
    private boolean bubblePointEnable = false;
    /**
     * 255 is the top of the 0..255 range, fully opaque.
     */
    private int bubblePointAlpha = 255;
    private int bubbleColor = 0xFF00796B;
    /**
     * 50 places the bubble midway between its smallest and largest size.
     */
    private int bubblePointerSize = 50;
    private boolean bubblePositionAdjust = false;
    private int bubbleStyle = 1;
    /**
     * 50 is midway between the reduced and the full screen size.
     */
    private int windowSize = 50;
    private int textSize = 14;

    public AppSettings() {
    }

    /**
     * Never returns null. Each call returns a new object, so two callers do not share unsaved
     * changes.
     */
    public static AppSettings getInstance() {
        AppSettings settings = null;
        try {
            settings = (AppSettings) AppUtils.getPreferences().getObject(KEY, AppSettings.class);
        } catch (Exception e) {
            AppUtils.logError("AppSettings unreadable: " + e);
        }
        return settings != null ? settings : new AppSettings();
    }

    /** Clipboard capture (the service, its notification and boot start). */
    public boolean isSmartCopyEnable() {
        return smartCopyEnable;
    }

    /** The SMS one-time-code popup. */
    public boolean isOtpSmsReader() {
        return otpSmsReader;
    }

    public boolean getBubblePointEnable() {
        return bubblePointEnable;
    }

    public void setBubblePointEnable(boolean bubblePointEnable) {
        this.bubblePointEnable = bubblePointEnable;
    }

    /** 0..255; the bubble applies at least 55. */
    public int getBubblePointAlpha() {
        return bubblePointAlpha;
    }

    public void setBubblePointAlpha(int bubblePointAlpha) {
        this.bubblePointAlpha = bubblePointAlpha;
    }

    public int getBubbleColor() {
        return bubbleColor;
    }

    public void setBubbleColor(int bubbleColor) {
        this.bubbleColor = bubbleColor;
    }

    /** Percent between the smallest and the largest bubble. */
    public int getBubblePointerSize() {
        return bubblePointerSize;
    }

    public void setBubblePointerSize(int bubblePointerSize) {
        this.bubblePointerSize = bubblePointerSize;
    }

    /** True keeps the bubble where it is dropped; false snaps it to the nearest edge. */
    public boolean getBubblePositionAdjust() {
        return bubblePositionAdjust;
    }

    public void setBubblePositionAdjust(boolean bubblePositionAdjust) {
        this.bubblePositionAdjust = bubblePositionAdjust;
    }

    /** 1 filled, 2 outlined. */
    public int getBubbleStyle() {
        return bubbleStyle;
    }

    public void setBubbleStyle(int bubbleStyle) {
        this.bubbleStyle = bubbleStyle;
    }

    /** Percent between the reduced and the full screen size of the popup window. */
    public int getWindowSize() {
        return windowSize;
    }

    /** The text size in sp of the list rows and editors. */
    public int getCalculatedTextSize(Context context) {
        // Returns the stored value as it is: 14 sp unless another value was saved.
        return textSize;
    }
}
