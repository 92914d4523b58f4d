package org.jalrenor.access.server.security.authentication;

import java.security.Principal;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.security.policy.PasswordExpiryConverter;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.user.UsersUtil.BuiltInUserProperty;
import org.jalrenor.common.ClockUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The user of the request's principal. At login the authentication service keeps the principal's
 * {@link LoginUser} (made by {@link #toLoginUser}) as the details of the authentication in Spring
 * Security's context, where {@link #getLoggedInUser()} reads it.
 */
@Component
public class SecurityContextUtils {

    private final UsersService usersService;
    private final PasswordExpiryConverter passwordExpiryConverter;

    public SecurityContextUtils(UsersService usersService, PasswordExpiryConverter passwordExpiryConverter) {
        this.usersService = usersService;
        this.passwordExpiryConverter = passwordExpiryConverter;
    }

    /**
     * @throws UnauthorizedException when no user is logged in (anonymous, or a service acting for
     *                               nobody)
     */
    public static LoginUser getLoggedInUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !(authentication.getDetails() instanceof LoginUser user)) {
            throw new UnauthorizedException("No user is logged in");
        }
        return user;
    }

    /**
     * The principal's user: a stored user, or, for a user token whose user is not stored, a
     * transient user without groups; null for a service acting for nobody.
     */
    public LoginUser toLoginUser(Principal principal) {
        if (principal == null || principal instanceof TokenPrincipal token && token.isServiceToken() && !token.isImpersonating()) {
            return null;
        }
        return usersService.findOptionalUser(principal.getName())
                .map(this::toLoginUser)
                .orElseGet(() -> LoginUser.builder().username(principal.getName()).groups(Set.of()).transientUser(true).build());
    }

    private LoginUser toLoginUser(User user) {
        return LoginUser.builder()
                .username(user.getUsername())
                .realm(user.getRealm())
                .status(user.getStatus())
                .groups(user.getGroups() == null ? Set.of() : user.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet()))
                .lastLoginTime(user.getLastLoginTime())
                .updatableProfile(isTrue(user.getCustomData(), BuiltInUserProperty.updatable_profile))
                .disabledPassword(isTrue(user.getCustomData(), BuiltInUserProperty.disabled_password))
                .credentialsExpired(passwordExpiryConverter.passwordExpiresAt(user) <= ClockUtils.epochMillis())
                .build();
    }

    private static boolean isTrue(CustomData customData, BuiltInUserProperty property) {
        CustomDatum datum = customData == null ? null : customData.get(property.name());
        return datum != null && Boolean.parseBoolean(datum.getValue());
    }
}
