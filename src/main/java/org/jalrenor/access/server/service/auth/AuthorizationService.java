package org.jalrenor.access.server.service.auth;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jalrenor.access.common.PermissionScope;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.token.TokenServiceImpl;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Decides what the logged-in principal may do. A service token with the admin scope is a service
 * admin, unless it acts for a user; a user is an admin by the flag on the user (for a token, one
 * that applies the user's permissions), or by the admin scope of the token.
 */
@Service
public class AuthorizationService {

    private static final String INTERNAL_MC_SCOPE = "internal:mc:x";
    private static final String ANONYMOUS = "anonymous";

    private final AuthenticationService authenticationService;
    private final UsersService usersService;
    private final PermissionsService permissionsService;

    public AuthorizationService(AuthenticationService authenticationService, UsersService usersService,
                                @Lazy PermissionsService permissionsService) {
        this.authenticationService = authenticationService;
        this.usersService = usersService;
        this.permissionsService = permissionsService;
    }

    /**
     * @return the logged-in principal's name
     */
    public String assertAuthenticated() {
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (principal == null) {
            throw new UnauthorizedException("Authentication is required");
        }
        return principal.getName();
    }

    /**
     * The logged-in principal's name; empty for an anonymous caller.
     */
    public Optional<String> getLoggedIn() {
        return Optional.ofNullable(authenticationService.getLoggedInPrincipal()).map(Principal::getName);
    }

    /**
     * Passes a token that carries one of the scopes, or a service admin (a service that joined).
     *
     * @throws ForbiddenException otherwise
     */
    public void assertLoggedInHasAnyScope(List<String> scopes) {
        assertAuthenticated();
        boolean found = authenticationService.getLoggedInPrincipal() instanceof TokenPrincipal token && scopes.stream()
                .anyMatch(scope -> token.getEffectiveScopes().contains(scope) || (scope.lastIndexOf(':') > 0 && hasScope(PermissionScope.parse(scope))));
        if (!found && !isServiceAdmin()) {
            throw new ForbiddenException("One of the scopes " + scopes + " is required");
        }
    }

    /**
     * Passes a token that carries the scope.
     *
     * @throws ForbiddenException otherwise
     */
    public void assertHasScope(String scope, JwtAccessToken token) {
        boolean found = token.getScope().stream().anyMatch(tokenScope -> tokenScope.equals(scope) || (tokenScope.lastIndexOf(':') > 0
                && scope.lastIndexOf(':') > 0 && PermissionScope.parse(tokenScope).includes(PermissionScope.parse(scope))));
        if (!found) {
            throw new ForbiddenException("The scope " + scope + " is required");
        }
    }

    public boolean isServiceAdmin() {
        return authenticationService.getLoggedInPrincipal() instanceof TokenPrincipal token && token.isServiceToken()
                && !token.isImpersonating() && token.getEffectiveScopes().contains(AuthenticationService.ADMIN_SCOPE);
    }

    public void assertServiceAdmin() {
        assertAuthenticated();
        if (!isServiceAdmin()) {
            throw new ForbiddenException("Service admin is required");
        }
    }

    public boolean isAdmin() {
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (principal instanceof UserPrincipal user) {
            return isAdminUser(user.getName());
        }
        if (principal instanceof TokenPrincipal token) {
            if (token.isServiceToken()) {
                return isServiceAdmin() || (token.isImpersonating() && isAdminUser(token.getName()));
            }
            return token.getEffectiveScopes().contains(AuthenticationService.ADMIN_SCOPE)
                    || (token.getEffectiveScopes().contains(TokenServiceImpl.USER_SCOPE) && isAdminUser(token.getName()));
        }
        return false;
    }

    public void assertAdmin() {
        assertAuthenticated();
        if (!isAdmin()) {
            throw new ForbiddenException("Admin is required");
        }
    }

    /**
     * Whether the logged-in principal (or the user a service token acts for) is an admin.
     */
    public boolean loggedInAdmin() {
        return isAdmin();
    }

    /**
     * True unless the principal is a token whose audience does not include this server.
     */
    public boolean validateAudience(Principal principal) {
        return authenticationService.isAudienceValid(principal);
    }

    /**
     * Passes a service admin, or a service token acting for a user.
     *
     * @throws ForbiddenException otherwise
     */
    public void assertServiceAdminOrImpersonationToken() {
        assertAuthenticated();
        if (!isServiceAdmin() && !(authenticationService.getLoggedInPrincipal() instanceof TokenPrincipal token && token.isImpersonating())) {
            throw new ForbiddenException("Service admin or impersonation token is required");
        }
    }

    /**
     * Passes a service token acting for the user of this name, or, when allowed, a service admin.
     *
     * @throws ForbiddenException otherwise
     */
    public void assertServiceAdminOrImpersonationToken(String username, boolean allowServiceAdmin) {
        assertAuthenticated();
        if (!(allowServiceAdmin && isServiceAdmin())) {
            assertImpersonationToken(username);
        }
    }

    /**
     * Passes the user of this name: logged in by password or by a token of the user, or acted for
     * by a service token.
     *
     * @throws ForbiddenException otherwise
     */
    public void assertUser(String username) {
        Principal principal = authenticationService.getLoggedInPrincipal();
        assertAuthenticated();
        boolean user = !(principal instanceof TokenPrincipal token) || !token.isServiceToken() || token.isImpersonating();
        if (!user || !Objects.equals(UsersUtil.lowerTrimUsername(principal.getName()), UsersUtil.lowerTrimUsername(username))) {
            throw new ForbiddenException("Only the user " + username + " may do this");
        }
    }

    /**
     * Passes a service token acting for the user of this name.
     *
     * @throws ForbiddenException otherwise
     */
    public void assertImpersonationToken(String username) {
        assertAuthenticated();
        if (!(authenticationService.getLoggedInPrincipal() instanceof TokenPrincipal token && token.isImpersonating()
                && Objects.equals(UsersUtil.lowerTrimUsername(token.getName()), UsersUtil.lowerTrimUsername(username)))) {
            throw new ForbiddenException("Impersonation token of the user is required");
        }
    }

    /**
     * Passes a token of a user (an identity token): its subject is a user, not a service.
     *
     * @throws ForbiddenException otherwise
     */
    public void assertIdentityToken() {
        assertAuthenticated();
        if (!(authenticationService.getLoggedInPrincipal() instanceof TokenPrincipal token && !token.isServiceToken())) {
            throw new ForbiddenException("Identity token of a user is required");
        }
    }

    /**
     * Passes an admin, or a token that carries the scope.
     *
     * @throws ForbiddenException otherwise
     */
    public void assertCanDo(PermissionScope scope) {
        assertAuthenticated();
        if (!hasScope(scope) && !isAdmin()) {
            throw new ForbiddenException(MessageFormat.format("Principal ''{0}'' does not have the scope {1}:{2}",
                    authenticationService.getLoggedInPrincipal().getName(), scope.getResource(), scope.getActions()));
        }
    }

    /**
     * Passes a service admin, or a token with the mission-control scope.
     */
    public void assertInternalMcOrServiceAdmin() {
        assertAuthenticated();
        if (!isInternalMcOrServiceAdmin()) {
            throw new ForbiddenException("Service admin is required");
        }
    }

    /**
     * Whether the logged-in principal is a service admin, or a token with the mission-control scope.
     */
    public boolean isInternalMcOrServiceAdmin() {
        return isServiceAdmin() || hasScope(PermissionScope.parse(INTERNAL_MC_SCOPE));
    }

    /**
     * Passes an admin, or a token with the mission-control scope.
     */
    public void assertInternalMcOrAdmin() {
        assertAuthenticated();
        if (!isAdmin() && !hasScope(PermissionScope.parse(INTERNAL_MC_SCOPE))) {
            throw new ForbiddenException("Admin is required");
        }
    }

    /**
     * Passes a service token acting for a user whose custom data meets every condition.
     *
     * @throws ForbiddenException otherwise
     */
    public void assertImpersonationToken(Set<Function<CustomData, Boolean>> userConditions) {
        assertAuthenticated();
        Optional<User> user = impersonatedUser();
        if (user.isEmpty() || !userConditions.stream().allMatch(condition -> condition.apply(user.get().getCustomData()))) {
            throw new ForbiddenException("Impersonation token is required");
        }
    }

    /**
     * Passes a service admin, or a service token acting for an admin.
     */
    public void assertImpersonationAdminOrServiceAdmin() {
        assertAuthenticated();
        if (!isServiceAdmin() && (impersonatedUser().isEmpty() || !isAdmin())) {
            throw new ForbiddenException("Admin is required");
        }
    }

    /**
     * Passes a service admin, or a service token acting for an admin or for a user who may manage a
     * resource of some permission (itself, through one of its groups, or through a group that the
     * token adds).
     *
     * @return the logged-in principal's name
     */
    public String assertImpersonationAdminOrManagePermission() {
        String name = assertAuthenticated();
        if (isServiceAdmin()) {
            return name;
        }
        Optional<User> user = impersonatedUser();
        if (user.isEmpty() || (!isAdmin() && !permissionsService.hasManagePermission(user.get().getUsername(), authenticationService.additionalGroups()))) {
            throw new ForbiddenException("Admin or manage permission is required");
        }
        return name;
    }

    /**
     * Passes a service token acting for a user, or the anonymous user.
     */
    public void assertImpersonationTokenOrAnonymous() {
        assertAuthenticated();
        boolean impersonating = authenticationService.getLoggedInPrincipal() instanceof TokenPrincipal token && token.isImpersonating();
        if (!impersonating && !loggedInIsAnonymous()) {
            throw new ForbiddenException("Impersonation token is required");
        }
    }

    /**
     * Whether nobody is logged in, or the anonymous user.
     */
    public boolean loggedInIsAnonymous() {
        Principal principal = authenticationService.getLoggedInPrincipal();
        return principal == null || ANONYMOUS.equals(UsersUtil.lowerTrimUsername(principal.getName()));
    }

    /**
     * Passes a user (logged in, or acted for by a service token), not a service acting for itself.
     *
     * @return the user's name
     */
    public String assertUser() {
        String name = assertAuthenticated();
        if (authenticationService.getLoggedInPrincipal() instanceof TokenPrincipal token && token.isServiceToken() && !token.isImpersonating()) {
            throw new ForbiddenException("A user is required");
        }
        return name;
    }

    /**
     * The stored user that a service token acts for.
     *
     * @throws ForbiddenException when the principal is no service token acting for a stored user
     */
    public User loggedInImpersonatedUser() {
        return impersonatedUser().orElseThrow(() -> new ForbiddenException("Impersonation token is required"));
    }

    /**
     * Whether the group gives its members admin privileges (its custom data).
     */
    public boolean isAdminByGroup(Group group) {
        CustomDatum admin = group.getCustomData() == null ? null : group.getCustomData().get(UsersUtil.BuiltInUserProperty.artifactory_admin.name());
        return admin != null && Boolean.parseBoolean(admin.getValue());
    }

    /**
     * Ends the login of a service token that acted for a user.
     */
    public void logoutImpersonatedUser() {
        if (authenticationService.getLoggedInPrincipal() instanceof TokenPrincipal token && token.isImpersonating()) {
            authenticationService.logout();
        }
    }

    private boolean hasScope(PermissionScope scope) {
        return authenticationService.getLoggedInPrincipal() instanceof TokenPrincipal token && token.getEffectiveScopes().stream()
                .filter(tokenScope -> tokenScope.lastIndexOf(':') > 0)
                .anyMatch(tokenScope -> PermissionScope.parse(tokenScope).includes(scope));
    }

    private Optional<User> impersonatedUser() {
        return authenticationService.getLoggedInPrincipal() instanceof TokenPrincipal token && token.isImpersonating()
                ? usersService.findOptionalUser(token.getName()) : Optional.empty();
    }

    private boolean isAdminUser(String username) {
        return usersService.findOptionalUser(username).map(User::isAdmin).orElse(false);
    }
}
