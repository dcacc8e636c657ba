// Stand-in for Google Play services base (GoogleApiClient, used by the Google Sign-In client; not
// served). Plain: it keeps the context and the options of each added API, and with
// enableAutoManage it is bound to one FragmentActivity (one auto-managed client per activity, as
// in the real library) until stopAutoManage. Nothing runs in another process: Auth.GoogleSignInApi
// reads the options from here to build its sign-in intent.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GoogleApiClient {

    private static final Map<FragmentActivity, GoogleApiClient> autoManaged = new WeakHashMap<FragmentActivity, GoogleApiClient>();

    private final Context context;
    private final Map<Api<?>, Api.ApiOptions> apis;
    private boolean connected;

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private GoogleApiClient(Context context, Map<Api<?>, Api.ApiOptions> apis) {
        this.context = context;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The options an API was added with, or null (used by the sign-in API of this stand-in). */
    public Api.ApiOptions getApiOptions(Api<?> api) {
        return apis.get(api);
    }

    public void stopAutoManage(@NonNull FragmentActivity activity) {
        synchronized (autoManaged) {
            if (autoManaged.get(activity) == this) {
                autoManaged.remove(activity);
                connected = false;
            }
        }
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Api.ApiOptions> apis = new HashMap<Api<?>, Api.ApiOptions>();
        private FragmentActivity managingActivity;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        /**
         * The listener is ignored: nothing here ever fails to connect, unlike the library, which
         * reports connection errors to it.
         */
        public Builder enableAutoManage(@NonNull FragmentActivity activity, OnConnectionFailedListener listener) {
            this.managingActivity = activity;
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(@NonNull Api<O> api, @NonNull O options) {
            if (options == null)
                throw new NullPointerException("Null options are not permitted for this Api");
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty())
                throw new IllegalArgumentException("must call addApi() to add at least one API");
            GoogleApiClient client = new GoogleApiClient(context, apis);
            if (managingActivity != null) {
                synchronized (autoManaged) {
                    if (autoManaged.containsKey(managingActivity))
                        throw new IllegalStateException("Already managing a GoogleApiClient with id 0");
                    autoManaged.put(managingActivity, client);
                }
                // Counts as connected as soon as it is built, with no asynchronous connect; a
                // client built without enableAutoManage is never connected, since this stub has no
                // connect().
                client.connected = true;
            }
            return client;
        }
    }
}
