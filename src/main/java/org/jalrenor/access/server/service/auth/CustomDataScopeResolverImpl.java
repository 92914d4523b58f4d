/*
 * Looks up the named groups and gives the single scope "admin" when any group's datum under the
 * built-in admin property name parses as true, and no scopes otherwise.
 */
package org.jalrenor.access.server.service.auth;

import java.util.List;

import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.stereotype.Component;

/**
 * Turns the custom data of groups into the scopes their members get: "admin" for a group with
 * admin privileges.
 */
@Component
public class CustomDataScopeResolverImpl {

    private static final String ADMIN = "admin";

    private final GroupsService groupsService;

    public CustomDataScopeResolverImpl(GroupsService groupsService) {
        this.groupsService = groupsService;
    }

    public List<String> getGroupsCustomDataAsEffectiveScopes(List<String> groupNames) {
        // Only "true" in any letter case counts, so a missing datum or a value such as "1" grants
        // nothing.
        boolean admin = groupsService.findByNames(groupNames, false).stream()
                .map(group -> group.getCustomData().get(UsersUtil.BuiltInUserProperty.artifactory_admin.name()))
                .anyMatch(datum -> datum != null && Boolean.parseBoolean(datum.getValue()));
        return admin ? List.of(ADMIN) : List.of();
    }
}
