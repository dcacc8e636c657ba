// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database SDK, not
// served by any registry): a path in the local database. Writes change the JSON tree kept in a
// file on this machine (see FirebaseDatabase) and return completed Tasks (play-services-tasks).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, Collections.unmodifiableList(path), null, null);
    }

    static List<String> split(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String segment : path.split("/")) {
            if (segment.length() > 0) out.add(segment);
        }
        return out;
    }

    /**
     * Any characters are accepted here; Firebase throws DatabaseException for a path containing
     * '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        return new DatabaseReference(database, split(path, pathString));
    }

    /** Replaces the node: a bean by its properties, a Map, a plain value; null removes it. */
    public Task<Void> setValue(Object value) {
        List<Object[]> writes = new ArrayList<>();
        writes.add(new Object[]{path, value});
        database.repo().write(writes);
        // The Task is already complete in this stub; Firebase completes it once the server
        // confirms the write.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Writes each relative path ("/5/isDeleted") of the map at once; a null value deletes it. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        List<Object[]> writes = new ArrayList<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.add(new Object[]{split(path, e.getKey()), e.getValue()});
        }
        database.repo().write(writes);
        return Tasks.forResult(null);
    }

    /** .info/connected turns false; writes stay in memory until goOnline saves them to the file. */
    public static void goOffline() {
        FirebaseDatabase.getInstance().goOffline();
    }

    /** .info/connected turns true; the file is read again and the writes made offline are saved. */
    public static void goOnline() {
        FirebaseDatabase.getInstance().goOnline();
    }
}
