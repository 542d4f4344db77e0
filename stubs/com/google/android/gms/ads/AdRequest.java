// Stand-in for the ad SDK's request: holds what the app sets on it; nothing is sent anywhere.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the builder set in public fields, which the SDK's request class doesn't expose.
 */
public class AdRequest {

    public final List<String> testDevices;
    public final Location location;

    private AdRequest(Builder builder) {
        testDevices = builder.testDevices;
        location = builder.location;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private Location location;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
