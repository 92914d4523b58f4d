package org.jalrenor.access.server.service.user;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.validator.UserValidator;

/**
 * The checks of user input that the users resources make before they call {@link UsersService}.
 */
public final class UsersServiceImpl {

    private static final int MAX_USERNAME_LENGTH = 255;

    private UsersServiceImpl() {
    }

    /**
     * A username is not blank, has at most 255 characters and carries no markup.
     *
     * @throws IllegalArgumentException otherwise
     */
    public static void assertValidUsername(String username) {
        ArgUtils.requireNonBlank(username, "invalid input, username cannot be empty");
        ArgUtils.requireMaxLength(username, MAX_USERNAME_LENGTH, "username must be less than " + MAX_USERNAME_LENGTH + " characters");
        UserValidator.validateXSS(username, "username");
    }

    /**
     * A password is needed unless the user's internal password is disabled.
     *
     * @throws IllegalArgumentException otherwise
     */
    public static void assertValidPasswordChangeRequest(String password, boolean internalPasswordDisabled) {
        if (!internalPasswordDisabled && StringUtils.isBlank(password)) {
            throw new IllegalArgumentException("invalid input, password cannot be empty unless the internal password is disabled");
        }
    }
}
