// Stand-in for the analytics SDK's hit builders (shrunk to e): b builds an event hit, a_2 a
// screen-view hit, each as the map of fields that the tracker records.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class e {

    public static class b {
        private final Map<String, String> hit = new HashMap<>();

        public b() {
            hit.put("&t", "event");
        }

        public b a(String category) {
            hit.put("&ec", category);
            return this;
        }

        public b b(String action) {
            hit.put("&ea", action);
            return this;
        }

        public b c(String label) {
            hit.put("&el", label);
            return this;
        }

        public b a(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    public static class a_2 {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
