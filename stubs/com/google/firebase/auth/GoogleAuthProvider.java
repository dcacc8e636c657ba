// Stand-in for Firebase Auth (not served): turns the ID token of a Google Sign-In account into a
// Firebase credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null)
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        // The access token is dropped here; Firebase's credential keeps both tokens.
        return new GoogleAuthCredential(idToken);
    }
}
