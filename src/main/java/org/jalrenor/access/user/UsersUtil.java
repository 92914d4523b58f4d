package org.jalrenor.access.user;

public final class UsersUtil {

    private UsersUtil() {
    }

    /**
     * Names are compared lower-cased and trimmed; null stays null.
     */
    public static String lowerTrimUsername(String username) {
        return username == null ? null : username.trim().toLowerCase();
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
