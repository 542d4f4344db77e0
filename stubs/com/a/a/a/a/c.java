// Stand-in for the in-app billing library's processor (shrunk to com.a.a.a.a.c). It stands for a
// store that can't be reached: it answers unpaid, a purchase reaches no store and reports error 101
// (can't connect), and d() is false. Only a test's own call, in this package, can mark a product
// bought.
package com.a.a.a.a;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class c {

    /** Error code the library reports when the billing service can't be reached. */
    static final int BILLING_UNAVAILABLE = 101;

    /** Products marked bought; only tests in this package add to it. */
    static final Set<String> owned = new HashSet<>();

    private final b handler;

    public c(Context context, String licenceKey, b handler) {
        this.handler = handler;
        if (handler != null) {
            handler.b();
        }
    }

    /** Starts a purchase; with no store to reach it fails at once. */
    public void a(Activity activity, String productId) {
        if (handler != null) {
            handler.a(BILLING_UNAVAILABLE, null);
        }
    }

    /** Whether the product is bought. */
    public boolean a(String productId) {
        return owned.contains(productId);
    }

    /** Whether the one-time purchase service is available. */
    public boolean d() {
        return false;
    }

    /** Handler of the billing results. */
    public interface b {
        void a(int errorCode, Throwable error);

        void a(String productId, g details);

        void a();

        void b();
    }
}
