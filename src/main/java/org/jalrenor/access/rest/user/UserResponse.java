/*
 * A user response holding its groups as plain names.
 */
package org.jalrenor.access.rest.user;

import java.util.Set;

import lombok.Getter;

/**
 * A user with its group names.
 */
@Getter
public class UserResponse extends UserResponseBase {

    private Set<String> groups;

    private UserResponse() {
    }

    public UserResponse(String username) {
        super(username);
    }

    /**
     * Call before the base setters: they return UserResponseBase, which hides this method.
     */
    public UserResponse groups(Set<String> groups) {
        this.groups = groups;
        return this;
    }
}
