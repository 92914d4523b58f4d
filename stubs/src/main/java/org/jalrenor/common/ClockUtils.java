// Stand-in for the maker's shared library class of the same name (not served by any registry): called members only.
package org.jalrenor.common;

public final class ClockUtils {

    private ClockUtils() {
    }

    public static long epochMillis() {
        return System.currentTimeMillis();
    }
}
