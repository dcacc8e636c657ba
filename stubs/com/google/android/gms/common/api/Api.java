// Stand-in for Google Play services base (com.google.android.gms.common.api.Api, part of the
// Google Sign-In client, not served): names an API a GoogleApiClient is built with, such as
// Auth.GOOGLE_SIGN_IN_API, and the kind of options it takes.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    /**
     * Name ignored; the library also takes a client builder.
     */
    public Api(String name) {
    }

    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }

        interface NotRequiredOptions extends ApiOptions {
        }

        interface Optional extends HasOptions, NotRequiredOptions {
        }
    }
}
