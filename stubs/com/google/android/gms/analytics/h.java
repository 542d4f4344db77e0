// Stand-in for the analytics SDK's tracker (shrunk to h): keeps every hit it is sent, with the
// fields set on it, in memory, and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class h {

    public final Map<String, String> fields = new HashMap<>();
    public final List<Map<String, String>> hits = new ArrayList<>();
    public boolean advertisingIdCollection;

    public void c(boolean enable) {
        advertisingIdCollection = enable;
    }

    /** Sets a field that goes with every later hit. */
    public void a(String key, String value) {
        fields.put(key, value);
    }

    /** Sets the screen name. */
    public void a(String screenName) {
        fields.put("&cd", screenName);
    }

    /** Sends a hit. */
    public void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(fields);
        sent.putAll(hit);
        hits.add(sent);
    }
}
