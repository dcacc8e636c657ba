// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served): the base class of the
// sign-in failures. The constructor takes the error code the real service reports (for example
// ERROR_WRONG_PASSWORD), as the real one does; nothing here reads it back.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    /**
     * The error code is dropped in this stub; Firebase keeps it for getErrorCode.
     */
    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
    }
}
