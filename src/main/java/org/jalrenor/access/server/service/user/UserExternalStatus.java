package org.jalrenor.access.server.service.user;

/**
 * Whether the directory of a user's realm still knows the user.
 */
public enum UserExternalStatus {
    ACTIVE,
    INACTIVE;

    public String getName() {
        return name().toLowerCase();
    }
}
