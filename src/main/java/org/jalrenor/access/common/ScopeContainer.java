package org.jalrenor.access.common;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.util.TokenScopeUtils;

/**
 * The scopes a token may carry: {@code applied-permissions/user}, {@code applied-permissions/admin},
 * {@code applied-permissions/groups:<group>[,<group>...]}, the project role scope
 * {@code applied-permissions/roles:<project key>:<role>[,<role>...]}, and permission scopes
 * {@code <resource>:<actions>} ({@link PermissionScope}).
 */
public final class ScopeContainer {

    public static final String USER_SCOPE = "applied-permissions/user";
    public static final String ADMIN_SCOPE = "applied-permissions/admin";
    public static final String GROUPS_SCOPE_PREFIX = "applied-permissions/groups:";
    public static final String ROLES_SCOPE_PREFIX = "applied-permissions/roles:";

    private ScopeContainer() {
    }

    public static boolean isProjectRoleScope(String scope) {
        return scope != null && scope.startsWith(ROLES_SCOPE_PREFIX);
    }

    /**
     * The project key of a project role scope ({@code applied-permissions/roles:<project key>:<roles>}).
     */
    public static Optional<String> extractProjectKeyFromProjectRoleScope(String scope) {
        if (!isProjectRoleScope(scope)) {
            return Optional.empty();
        }
        String rest = scope.substring(ROLES_SCOPE_PREFIX.length());
        int separator = rest.indexOf(':');
        String projectKey = separator < 0 ? rest : rest.substring(0, separator);
        return StringUtils.isBlank(projectKey) ? Optional.empty() : Optional.of(projectKey);
    }

    /**
     * Whether every space-separated entry of the scope is one of the known forms; the admin scope
     * only when {@code allowAdmin}.
     */
    public static boolean isValidScope(String scope, boolean allowAdmin) {
        List<String> entries = TokenScopeUtils.scopeToList(scope);
        return !entries.isEmpty() && entries.stream().allMatch(entry -> isValidEntry(entry, allowAdmin));
    }

    private static boolean isValidEntry(String entry, boolean allowAdmin) {
        if (USER_SCOPE.equals(entry)) {
            return true;
        }
        if (ADMIN_SCOPE.equals(entry)) {
            return allowAdmin;
        }
        if (entry.startsWith(GROUPS_SCOPE_PREFIX)) {
            return hasNames(entry.substring(GROUPS_SCOPE_PREFIX.length()));
        }
        if (isProjectRoleScope(entry)) {
            String rest = entry.substring(ROLES_SCOPE_PREFIX.length());
            int separator = rest.indexOf(':');
            return separator > 0 && hasNames(rest.substring(separator + 1));
        }
        if (entry.startsWith("applied-permissions/")) {
            return false;
        }
        try {
            PermissionScope.parse(entry);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean hasNames(String commaSeparated) {
        return StringUtils.isNotBlank(commaSeparated)
                && List.of(commaSeparated.split(",")).stream().noneMatch(StringUtils::isBlank);
    }
}
