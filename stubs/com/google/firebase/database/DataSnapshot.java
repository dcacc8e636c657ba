// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database SDK, not
// served by any registry): an unchanging copy of one node of the local database's JSON tree.
package com.google.firebase.database;

/**
 * Has no child, getChildren, exists or getRef, unlike the Firebase class.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = LocalValues.deepCopy(value);
    }

    public String getKey() {
        return key;
    }

    /** The node as plain values: Map (String keys), String, Long, Double, Boolean, or null. */
    public Object getValue() {
        return LocalValues.deepCopy(value);
    }

    /** The node mapped to the class: a bean through its setters and public fields, or a plain type. */
    public <T> T getValue(Class<T> valueType) {
        return LocalValues.fromPlain(value, valueType);
    }
}
