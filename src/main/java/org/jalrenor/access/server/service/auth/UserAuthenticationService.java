package org.jalrenor.access.server.service.auth;

import java.security.Principal;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.LoginFailedException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.stereotype.Service;

/**
 * Checks the password of the user of a UI session again. The logged-in principal is kept as it is.
 */
@Service
public class UserAuthenticationService {

    private final AuthenticationService authenticationService;
    private final UserLoginDelayPolicy loginDelayPolicy;
    private final ApplicationEventPublisher publisher;
    private final UsersService usersService;

    public UserAuthenticationService(AuthenticationService authenticationService, UserLoginDelayPolicy loginDelayPolicy,
                                     ApplicationEventPublisher publisher, UsersService usersService) {
        this.authenticationService = authenticationService;
        this.loginDelayPolicy = loginDelayPolicy;
        this.publisher = publisher;
        this.usersService = usersService;
    }

    /**
     * Checks the password of the logged-in user as {@link #uiLogin} does, to open the user's
     * profile for editing.
     *
     * @return the user
     * @throws LoginFailedException for a blank or wrong password, or another user's name
     */
    public User unlockUserProfile(String username, String password) {
        if (StringUtils.isBlank(password)) {
            throw new LoginFailedException("Bad credentials");
        }
        uiLogin(username, password);
        return usersService.findByUsername(username);
    }

    /**
     * Passes when the credentials are those of the logged-in user. A wrong password counts as a
     * failed login for the user lock policy.
     *
     * @throws LoginFailedException when they are not
     * @throws org.jalrenor.access.server.exception.UserTempLockedException while the user is locked
     */
    public void uiLogin(String username, String password) {
        Principal caller = authenticationService.getLoggedInPrincipal();
        if (caller == null || !UsersUtil.lowerTrimUsername(caller.getName()).equals(UsersUtil.lowerTrimUsername(username))) {
            throw new LoginFailedException("Credentials are not of the logged-in user");
        }
        loginDelayPolicy.assertNotLocked(username);
        try {
            authenticationService.authenticate(username, password, null, null, null, false);
        } catch (UnauthorizedException e) {
            publisher.publishEvent(new AuthenticationFailureBadCredentialsEvent(
                    new UsernamePasswordAuthenticationToken(username, password), new BadCredentialsException("Unauthorized", e)));
            throw new LoginFailedException("Bad credentials");
        }
    }
}
