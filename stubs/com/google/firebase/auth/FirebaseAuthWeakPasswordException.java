// Stand-in for Firebase Auth (not served): thrown when a new password is too weak (fewer than six
// characters). As in the real library it is a kind of FirebaseAuthInvalidCredentialsException.
package com.google.firebase.auth;

/**
 * Has no getReason, unlike the Firebase class.
 */
public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    public FirebaseAuthWeakPasswordException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
