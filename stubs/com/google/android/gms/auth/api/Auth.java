// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, not served): the entry
// points the app uses, Auth.GOOGLE_SIGN_IN_API for GoogleApiClient.Builder.addApi and
// Auth.GoogleSignInApi for the sign-in intent and its result.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Api;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");

    /**
     * Here sign-in runs on this device's own accounts through SignInHubActivity, not Google
     * services.
     */
    public static final GoogleSignInApi GoogleSignInApi = SignInHubActivity.API;

    private Auth() {
    }
}
