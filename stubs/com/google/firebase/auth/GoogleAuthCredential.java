// Stand-in for Firebase Auth (not served): the credential made from a Google Sign-In ID token.
package com.google.firebase.auth;

public class GoogleAuthCredential extends AuthCredential {

    final String idToken;

    GoogleAuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
