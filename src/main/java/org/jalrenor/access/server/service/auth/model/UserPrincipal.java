/*
 * Wraps a stored user as the principal of a name-and-password login; both its name and its
 * formatted name are the username.
 */
package org.jalrenor.access.server.service.auth.model;

import lombok.Value;

import org.jalrenor.access.server.model.User;

/**
 * A user authenticated by name and password.
 */
@Value
public class UserPrincipal implements AccessPrincipal {
    User user;

    @Override
    public String getName() {
        return user.getUsername();
    }

    @Override
    public String getFormattedName() {
        return user.getUsername();
    }
}
