/*
 * Null-tolerant equality: two nulls match, otherwise a's own equals decides.
 */
package com.torvalin.djhaning;

public final class ObjectsUtil {
    private ObjectsUtil() { }

    public static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
