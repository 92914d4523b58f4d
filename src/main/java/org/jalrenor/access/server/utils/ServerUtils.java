package org.jalrenor.access.server.utils;

import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.validator.UserValidator;

/**
 * Checks of the server's input shared by its REST resources.
 */
public final class ServerUtils {

    private static final int MAX_GROUP_NAME_LENGTH = 64;

    private ServerUtils() {
    }

    /**
     * A new group needs a name of at most 64 characters; neither the name nor the description may
     * carry markup.
     *
     * @throws IllegalArgumentException otherwise
     */
    public static void assertNewGroupSpec(GroupSpec groupSpec) {
        ArgUtils.requireNonBlank(groupSpec.getName(), "invalid input, group name cannot be empty");
        ArgUtils.requireMaxLength(groupSpec.getName(), MAX_GROUP_NAME_LENGTH,
                "invalid input, group name length cannot be over " + MAX_GROUP_NAME_LENGTH);
        UserValidator.validateXSS(groupSpec.getName(), "group name");
        UserValidator.validateXSS(groupSpec.getDescription(), "group description");
    }
}
