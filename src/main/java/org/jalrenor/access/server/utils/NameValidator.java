package org.jalrenor.access.server.utils;

import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks the name of an entity that is part of a path (an identity mapping, for example): letters,
 * digits, '.', '_' and '-', beginning with a letter or digit, at most 255 characters.
 */
public final class NameValidator {

    private static final int MAX_LENGTH = 255;
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private NameValidator() {
    }

    /**
     * @return the reason the name is refused, or empty when it is valid
     */
    public static Optional<String> validate(String name) {
        if (StringUtils.isBlank(name)) {
            return Optional.of("Name must not be empty");
        }
        if (name.length() > MAX_LENGTH) {
            return Optional.of("Name must not be longer than " + MAX_LENGTH + " characters");
        }
        if (!NAME.matcher(name).matches()) {
            return Optional.of("Name '" + name + "' may contain only letters, digits, '.', '_' and '-', and must begin with a letter or digit");
        }
        return Optional.empty();
    }
}
