// Stand-in for the maker's shared library class of the same name (not served by any registry): called members only.
package org.jalrenor.common.validator;

import java.util.Locale;
import java.util.regex.Pattern;

public final class UserValidator {

    /**
     * Markup and script openers: a tag, an entity, a script URL or an inline event handler.
     */
    private static final Pattern XSS = Pattern.compile("[<>]|&#|javascript:|vbscript:|\\bon[a-z]+\\s*=");

    private UserValidator() {
    }

    /**
     * Refuses a value that could carry markup into a page; null passes.
     *
     * @throws IllegalArgumentException naming the field
     */
    public static void validateXSS(String value, String field) {
        if (value != null && XSS.matcher(value.toLowerCase(Locale.ROOT)).find()) {
            throw new IllegalArgumentException("Invalid input, " + field + " contains illegal characters");
        }
    }
}
