/*
 * Holds a group name and the user names to add to it and remove from it, set through setters that
 * each return this so calls can chain.
 */
package org.jalrenor.access.server.service.group;

import java.util.Set;

import lombok.Getter;

/**
 * The users to add to and remove from a group, set fluently.
 */
@Getter
public class ManageGroupMembersSpec {
    private String groupName;
    /**
     * Stays null until set, unlike UpdateGroupMembersRequest, whose sets default to empty.
     */
    private Set<String> usersToAdd;
    private Set<String> usersToRemove;

    public ManageGroupMembersSpec groupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    public ManageGroupMembersSpec usersToAdd(Set<String> usersToAdd) {
        this.usersToAdd = usersToAdd;
        return this;
    }

    public ManageGroupMembersSpec usersToRemove(Set<String> usersToRemove) {
        this.usersToRemove = usersToRemove;
        return this;
    }
}
