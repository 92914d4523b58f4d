// Stand-in for the maker's shared library class of the same name (not served by any registry): called members only.
package org.jalrenor.common;

import java.util.function.Predicate;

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

    /**
     * Returns the value, or throws IllegalArgumentException with the message when it is null or blank.
     */
    public static String requireNonBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Returns the value, or throws IllegalArgumentException with the message when the condition does not hold for it.
     */
    public static <T> T requireSatisfies(T value, Predicate<T> condition, String message) {
        if (!condition.test(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Returns the value, or throws IllegalArgumentException with the message when it is not above zero.
     */
    public static long requirePositive(long value, String message) {
        if (value <= 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Returns the value, or throws IllegalArgumentException with the message when it is longer than maxLength.
     */
    public static String requireMaxLength(String value, int maxLength, String message) {
        if (value != null && value.length() > maxLength) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
