package org.jalrenor.access.server.service.auth;

import java.security.Principal;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.stereotype.Service;

/**
 * Decides what the logged-in principal may do. A service token with the admin scope is a service
 * admin, unless it acts for a user; a user is an admin by the flag on the user, or by the admin
 * scope of the token.
 */
@Service
public class AuthorizationService {

    private final AuthenticationService authenticationService;
    private final UsersService usersService;

    public AuthorizationService(AuthenticationService authenticationService, UsersService usersService) {
        this.authenticationService = authenticationService;
        this.usersService = usersService;
    }

    public void assertAuthenticated() {
        if (authenticationService.getLoggedInPrincipal() == null) {
            throw new UnauthorizedException("Authentication is required");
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
            return isServiceAdmin() || (!token.isServiceToken() && token.getEffectiveScopes().contains(AuthenticationService.ADMIN_SCOPE))
                    || isAdminUser(token.getName());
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
     * True unless the principal is a token whose audience does not include this server.
     */
    public boolean validateAudience(Principal principal) {
        return authenticationService.isAudienceValid(principal);
    }

    private boolean isAdminUser(String username) {
        return usersService.findOptionalUser(username).map(User::isAdmin).orElse(false);
    }
}
