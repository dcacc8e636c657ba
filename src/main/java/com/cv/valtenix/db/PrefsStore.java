/*
 * Wraps the app's default SharedPreferences with typed getters and setters, and stores arbitrary
 * objects as Gson JSON strings. A single object becomes one JSON string. An object list becomes a
 * list of JSON strings, joined into one stored string with a fixed delimiter and split apart again
 * on read. Each write opens a fresh editor and calls apply(), which saves in the background, and
 * put methods reject a null key before writing.
 */
package com.cv.valtenix.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

public class PrefsStore {
    /**
     * Fallback value for getString(key) and getObject; nothing in this class changes it from its
     * initial value.
     */
    private String defaultValue = "";

    /**
     * Separator written between list items; an item whose text contains this sequence would come
     * back as extra items on read.
     */
    private final String ITEM_DELIMITER = "\u201a\u2017\u201a";

    private SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Joins all items into one string under the key; an empty list is stored as an empty string.
     */
    private void putStringList(String key, ArrayList<String> values) {
        checkKey(key);
        String[] myStringList = values.toArray(new String[values.size()]);
        prefs.edit().putString(key, TextUtils.join(ITEM_DELIMITER, myStringList)).apply();
    }

    private ArrayList<String> getStringList(String key) {
        // A missing key reads as the empty default, which TextUtils.split turns into an empty list
        // rather than a list with one blank item.
        return new ArrayList<String>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), ITEM_DELIMITER)));
    }

    private void checkKey(String key) {
        if (key == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Only putString calls this, so no other put method rejects null values this way.
     */
    private void checkValue(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /**
     * A missing key reads as 0.
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Each stored string is parsed on its own into objClass, so the result keeps the stored order;
     * entries come back typed as Object and need a cast.
     */
    public ArrayList<Object> getObjectList(String key, Class<?> objClass) {
        Gson gson = new Gson();
        ArrayList<String> objList = getStringList(key);
        ArrayList<Object> objects = new ArrayList<>();
        for (String obj : objList) {
            objects.add(gson.fromJson(obj, objClass));
        }
        return objects;
    }

    public void putObject(String key, Object obj) {
        checkKey(key);
        Gson gson = new Gson();
        putString(key, gson.toJson(obj));
    }

    public void putObjectList(String key, ArrayList<Object> objList) {
        checkKey(key);
        Gson gson = new Gson();
        ArrayList<String> jsonObjList = new ArrayList<>();
        for (Object obj : objList) {
            jsonObjList.add(gson.toJson(obj));
        }
        putStringList(key, jsonObjList);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Reads through getString(key), so a missing key falls back to defaultValue before Gson parses
     * it.
     */
    public Object getObject(String key, Class<?> objClass) {
        String objString = getString(key);
        Gson gson = new Gson();
        return gson.fromJson(objString, objClass);
    }

    public String getString(String key) {
        return prefs.getString(key, defaultValue);
    }

    public void putInt(String key, int value) {
        checkKey(key);
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        checkKey(key);
        prefs.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        checkKey(key);
        checkValue(value);
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        checkKey(key);
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * Unlike the put methods, this does not check the key for null.
     */
    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
