package org.jalrenor.access.server.security.authentication;

import org.jalrenor.access.user.UsersUtil.BuiltInUserProperty;
import org.springframework.security.core.GrantedAuthority;

/**
 * The roles a user gets from the built-in properties in the custom data of the user or its groups.
 */
public enum GrantedAuthorityRole implements GrantedAuthority {
    ROLE_ADMIN(BuiltInUserProperty.artifactory_admin),
    POLICY_MANAGER(BuiltInUserProperty.policy_manager),
    POLICY_VIEWER(BuiltInUserProperty.policy_viewer),
    REPORTS_MANAGER(BuiltInUserProperty.reports_manager),
    WATCH_MANAGER(BuiltInUserProperty.watch_manager);

    private final BuiltInUserProperty property;

    GrantedAuthorityRole(BuiltInUserProperty property) {
        this.property = property;
    }

    public BuiltInUserProperty getProperty() {
        return property;
    }

    @Override
    public String getAuthority() {
        return name();
    }
}
