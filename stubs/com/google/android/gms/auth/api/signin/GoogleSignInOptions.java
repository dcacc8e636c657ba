// Stand-in for Google Sign-In (play-services-auth, not served): what a sign-in asks for (the
// e-mail address, an ID token for a server client id). The sign-in screen of this stand-in reads
// these from the sign-in intent.
package com.google.android.gms.auth.api.signin;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Api;

public class GoogleSignInOptions implements Api.ApiOptions.Optional {

    /** Sign-in with the user's id and basic profile (name and photo). */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, null);

    private final boolean emailRequested;
    private final boolean idTokenRequested;
    private final String serverClientId;

    private GoogleSignInOptions(boolean emailRequested, boolean idTokenRequested, String serverClientId) {
        this.emailRequested = emailRequested;
        this.idTokenRequested = idTokenRequested;
        this.serverClientId = serverClientId;
    }

    public boolean isIdTokenRequested() {
        return idTokenRequested;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public boolean isEmailRequested() {
        return emailRequested;
    }

    /**
     * Only the copy constructor, requestIdToken and requestEmail of the library's builder are
     * here, so scopes, profile and a server auth code cannot be asked for.
     */
    public static final class Builder {
        private boolean emailRequested;
        private boolean idTokenRequested;
        private String serverClientId;

        public Builder(@NonNull GoogleSignInOptions options) {
            this.emailRequested = options.emailRequested;
            this.idTokenRequested = options.idTokenRequested;
            this.serverClientId = options.serverClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            if (serverClientId == null || serverClientId.isEmpty())
                throw new IllegalArgumentException("Given String is empty or null");
            if (this.serverClientId != null && !this.serverClientId.equals(serverClientId))
                throw new IllegalArgumentException("two different server client ids provided");
            this.idTokenRequested = true;
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            this.emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(emailRequested, idTokenRequested, serverClientId);
        }
    }
}
