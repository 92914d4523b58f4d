/*
 * Carries the same base fields as UserResponse, but each group comes in full as a GroupResponse
 * rather than by name.
 */
package org.jalrenor.access.rest.user;

import java.util.List;

import lombok.Getter;

import org.jalrenor.access.rest.group.GroupResponse;

/**
 * A user with its groups in full.
 */
@Getter
public class UserWithGroupsResponse extends UserResponseBase {

    private List<GroupResponse> groups;

    private UserWithGroupsResponse() {
    }

    public UserWithGroupsResponse(String username) {
        super(username);
    }

    /**
     * Returns this type; call before the base setters, whose UserResponseBase return hides it.
     */
    public UserWithGroupsResponse groups(List<GroupResponse> groups) {
        this.groups = groups;
        return this;
    }
}
