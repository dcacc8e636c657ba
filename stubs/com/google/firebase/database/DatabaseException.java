// Stand-in for com.google.firebase.database.DatabaseException (Firebase Realtime Database SDK, not
// served by any registry): thrown when a value can't be mapped to or from the JSON tree.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
