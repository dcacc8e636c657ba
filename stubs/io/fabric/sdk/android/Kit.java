// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK, crash reports; not served by any registry):
// a service Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit<Result> {
    Context context;

    public Context getContext() {
        return context;
    }

    /** The kit's start work, run by Fabric.with. */
    protected abstract Result doInBackground();
}
