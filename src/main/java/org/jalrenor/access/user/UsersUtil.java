package org.jalrenor.access.user;

public final class UsersUtil {

    private UsersUtil() {
    }

    /**
     * The user properties the server keeps in a user's custom data, each under its name.
     */
    public enum BuiltInUserProperty {
        artifactory_admin,
        disabled_password,
        policy_manager,
        policy_viewer,
        reports_manager,
        updatable_profile,
        watch_manager
    }
}
