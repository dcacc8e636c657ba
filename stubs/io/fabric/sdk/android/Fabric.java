// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, crash reports; not served by any
// registry): starts the given kits once and notes it in the Android log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            for (Kit kit : kits) {
                Log.i(TAG, "Starting " + kit.getClass().getName());
                kit.context = app;
                // Runs on the calling thread here; Fabric itself starts kits in the background.
                kit.doInBackground();
            }
        }
        return singleton;
    }
}
