// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database SDK, a
// server, not served by any registry). The "server" is a JSON file on this machine:
//   the path in the system property "firebase.database.file" when it is set, otherwise
//   <the application's files dir>/firebase-database.json.
// The file holds the whole tree (e.g. {"users":{"<uid>":{"notes":{"5":{...}}}}}); it is written
// after every write while online. When the application (its files dir) changes, as between
// Robolectric tests, a fresh database is opened on that application's file.
package com.google.firebase.database;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class FirebaseDatabase {

    private static final String FILE_PROPERTY = "firebase.database.file";
    static final String FILE_NAME = "firebase-database.json";

    private static FirebaseDatabase instance;
    private LocalRepo repo;

    private FirebaseDatabase() {
    }

    /**
     * Needs no FirebaseApp here, unlike Firebase, whose getInstance throws when the default app is
     * not initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** The local tree is always on disk, so this changes nothing. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        // The path is not checked here; Firebase throws DatabaseException for invalid characters.
        return new DatabaseReference(this, DatabaseReference.split(new ArrayList<String>(), path));
    }

    void goOffline() {
        repo().goOffline();
    }

    void goOnline() {
        repo().goOnline();
    }

    synchronized LocalRepo repo() {
        File file = databaseFile();
        if (repo == null || !repo.file.equals(file)) {
            repo = new LocalRepo(file);
        }
        return repo;
    }

    private static File databaseFile() {
        String configured = System.getProperty(FILE_PROPERTY);
        if (configured != null && configured.length() > 0) return new File(configured);
        Context app = currentApplication();
        File dir = app != null ? app.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(dir, FILE_NAME);
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }
}
