// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database SDK, not served by
// any registry): a location in the local database, optionally ordered by a child and starting at
// a value. Listeners get what exists at once (replayed on the main looper) and every later change.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderByChild;
    final Object startAt;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, Object startAt) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
    }

    public Query orderByChild(String path) {
        if (path == null) throw new NullPointerException("Key can't be null");
        // A second orderByChild call just replaces the child here, unlike the SDK, which throws
        // IllegalArgumentException when orderBy calls are combined.
        return new Query(database, this.path, path, startAt);
    }

    public Query startAt(double value) {
        // A second startAt replaces the first here; the SDK throws instead.
        return new Query(database, path, orderByChild, LocalValues.normalizeNumber(value));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        database.repo().add(this, listener);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        database.repo().add(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        database.repo().remove(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        database.repo().remove(this, listener);
    }

    /** The whole tree lives on this machine already, so there is nothing more to keep. */
    public void keepSynced(boolean keepSynced) {
    }

    boolean sameSpec(Query other) {
        return path.equals(other.path)
                && (orderByChild == null ? other.orderByChild == null : orderByChild.equals(other.orderByChild))
                && (startAt == null ? other.startAt == null : startAt.equals(other.startAt));
    }
}
