// Stand-in for Firebase Auth (not served): the result of a successful sign-in or sign-up.
package com.google.firebase.auth;

/**
 * Has no getUser in this stub, unlike the Firebase interface, which returns the signed-in user.
 */
public interface AuthResult {
}
