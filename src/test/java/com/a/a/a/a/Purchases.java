/*
 * Lets a test mark a product as bought, and wipe every such mark between tests.
 */
package com.a.a.a.a;

/** A test's own call that marks a product bought in the billing stand-in. */
public final class Purchases {
    public static void buy(String productId) {
        c.owned.add(productId);
    }

    public static void clear() {
        c.owned.clear();
    }
}
