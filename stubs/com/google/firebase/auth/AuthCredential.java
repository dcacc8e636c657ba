// Stand-in for Firebase Auth (not served): a credential of an identity provider, handed to
// FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

/**
 * Has no getProvider, unlike the Firebase class.
 */
public abstract class AuthCredential {
}
