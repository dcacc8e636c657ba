// Stand-in for com.google.firebase.database.ServerValue (Firebase Realtime Database SDK, not served
// by any registry). The local database replaces this placeholder with the time of the write.
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerValue {

    /** Placeholder {".sv": "timestamp"}: the write stores the epoch milliseconds it ran at. */
    public static final Map<String, String> TIMESTAMP = createTimestamp();

    private static Map<String, String> createTimestamp() {
        Map<String, String> map = new HashMap<>();
        map.put(".sv", "timestamp");
        return Collections.unmodifiableMap(map);
    }
}
