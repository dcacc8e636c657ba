// Stand-in for Google Sign-In (play-services-auth, not served): the sign-in intent for a
// GoogleApiClient built with Auth.GOOGLE_SIGN_IN_API, and the result read back from the intent
// the sign-in screen returns.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Lacks the library's silentSignIn, signOut and revokeAccess.
 */
public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
