// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database SDK, not
// served by any registry). The local database never cancels a listener, so none is created.
package com.google.firebase.database;

/**
 * Has no getCode, getMessage or toException, unlike the Firebase class.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
