// Stand-in for Google Sign-In (play-services-auth, not served): the status codes of a sign-in.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Lacks SIGN_IN_FAILED and SIGN_IN_CURRENTLY_IN_PROGRESS.
 */
public final class GoogleSignInStatusCodes extends CommonStatusCodes {

    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
