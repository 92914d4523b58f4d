package org.jalrenor.access.server.service.auth.crowd;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.exception.UserDisabledException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.security.authentication.SecurityContextUtils;
import org.jalrenor.access.server.service.auth.crowd.CrowdRestClient.CrowdClientException;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Component;

/**
 * Logs users in with the token of a Crowd SSO session, and ends such sessions. A Crowd user who is
 * not stored here is created when the setting says so, else logged in as a transient user; its
 * groups are its Crowd groups that exist here.
 */
@Slf4j
@Component
public class AccessCrowdHttpAuthenticator {

    private final CrowdService crowdService;
    private final AccessCrowdClientSupplier clientSupplier;
    private final UsersService usersService;
    private final SecurityContextUtils securityContextUtils;

    public AccessCrowdHttpAuthenticator(CrowdService crowdService, AccessCrowdClientSupplier clientSupplier, UsersService usersService,
                                        SecurityContextUtils securityContextUtils) {
        this.crowdService = crowdService;
        this.clientSupplier = clientSupplier;
        this.usersService = usersService;
        this.securityContextUtils = securityContextUtils;
    }

    /**
     * The user of the SSO session token, validated by the Crowd server of the stored setting.
     *
     * @throws UnauthorizedException when Crowd does not accept the token
     * @throws UserDisabledException when the stored user is disabled
     */
    public LoginUser authenticateSsoUser(String token, HttpServletRequest request) {
        CrowdSetting setting = crowdService.getCrowdSetting().orElseThrow(() -> new UnauthorizedException("Crowd is not configured"));
        CrowdRestClient client = clientSupplier.getClient().orElseThrow(() -> new UnauthorizedException("Crowd is not enabled"));
        String remoteAddress = request == null ? null : request.getRemoteAddr();
        String username;
        List<String> groups;
        try {
            username = client.validateSsoSession(token, remoteAddress);
            if (StringUtils.isBlank(username)) {
                throw new UnauthorizedException("Crowd SSO session has no user");
            }
            groups = crowdService.getExistingGroupsOfUser(client, username);
        } catch (CrowdClientException e) {
            log.debug("Crowd SSO login failed: {}", e.getMessage());
            throw new UnauthorizedException("Crowd SSO login failed: " + e.getMessage());
        }
        Optional<User> stored = usersService.findOptionalUser(username);
        if (stored.isEmpty() && !setting.isAutoUserCreation()) {
            return LoginUser.builder().username(username).realm(Realm.CROWD).status(UserStatus.ENABLED)
                    .groups(new HashSet<>(groups)).transientUser(true).build();
        }
        User user = stored.orElseGet(() -> usersService.createAnonymous(UserSpec.builder().username(username).realm(Realm.CROWD)
                .status(UserStatus.ENABLED).groups(new HashSet<>(groups)).build(), false));
        if (user.getStatus() == UserStatus.DISABLED) {
            throw new UserDisabledException("User " + user.getUsername() + " is disabled");
        }
        if (stored.isPresent() && setting.isOverrideAllGroupsUponLogin()) {
            user = usersService.save(user.toBuilder().groups(groups.stream().map(UserGroup::new).collect(Collectors.toSet())).build());
        }
        usersService.updateLastLogin(user.getUsername(), ClockUtils.epochMillis(), remoteAddress);
        return securityContextUtils.toLoginUser(new UserPrincipal(usersService.findByUsername(user.getUsername())));
    }

    /**
     * Ends the SSO session of the token at the Crowd server of the stored, enabled setting.
     */
    public void invalidateSsoToken(String token) {
        clientSupplier.getClient().ifPresent(client -> {
            try {
                client.invalidateSsoSession(token);
            } catch (CrowdClientException e) {
                log.warn("Could not end the Crowd SSO session: {}", e.getMessage());
            }
        });
    }
}
