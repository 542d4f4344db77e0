// Stand-in for the analytics SDK's entry point (shrunk to d): one instance per process that hands
// out one tracker per tracker-configuration resource. Nothing is sent to any server.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class d {

    private static d instance;
    private final Map<Integer, h> trackers = new HashMap<>();

    public static synchronized d a(Context context) {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    /** The tracker for a tracker-configuration xml resource. */
    public synchronized h a(int configResId) {
        h tracker = trackers.get(configResId);
        if (tracker == null) {
            tracker = new h();
            trackers.put(configResId, tracker);
        }
        return tracker;
    }
}
