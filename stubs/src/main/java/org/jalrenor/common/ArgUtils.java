// Stand-in for the maker's shared library class of the same name (not served by any registry): called members only.
package org.jalrenor.common;

public final class ArgUtils {

    private ArgUtils() {
    }

    /**
     * Returns the value, or throws IllegalArgumentException with the message when it is null.
     */
    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
