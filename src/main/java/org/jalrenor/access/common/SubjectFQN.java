package org.jalrenor.access.common;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * A token subject: {@code <service id>/users/<username>} for a user, a service id for a service.
 */
public final class SubjectFQN {

    public static final String USERS_SEPARATOR = "/users/";

    private SubjectFQN() {
    }

    /**
     * The username of a user subject; empty for a service subject.
     */
    public static Optional<String> tryExtractUsername(String subject) {
        int separator = subject == null ? -1 : subject.indexOf(USERS_SEPARATOR);
        if (separator < 0) {
            return Optional.empty();
        }
        return Optional.of(subject.substring(separator + USERS_SEPARATOR.length())).filter(StringUtils::isNotBlank);
    }
}
