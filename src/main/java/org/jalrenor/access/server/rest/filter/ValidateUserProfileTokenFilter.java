/*
 * Admits a request only if its profile token decrypts to a subject and a timestamp no older than
 * 30 minutes. filter takes the token from the cookie or, failing that, the header, and decrypts it
 * with the master encryption wrapper. It then splits the token at the colon and asks the
 * authorization service to assert the subject part as an impersonation token. Last, it checks the
 * token's age.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Cookie;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.common.ClockUtils;

/**
 * Validates user profile token: the USER_PROFILE_TOKEN cookie that UiUserProfileSubResource sets,
 * or the same value in the X-JFrog-Edit-Profile-Token header.
 */
@Slf4j
public class ValidateUserProfileTokenFilter implements ContainerRequestFilter {

    private static final String USER_PROFILE_HEADER_NAME = "X-JFrog-Edit-Profile-Token";
    private static final String USER_PROFILE_COOKIE_NAME = "USER_PROFILE_TOKEN";

    private static final String COULD_NOT_VALIDATE_USER = "Could not validate user";

    private final EncryptionWrapperService encryptionWrapperService;
    private final AuthorizationService authorizationService;

    public ValidateUserProfileTokenFilter(EncryptionWrapperService encryptionWrapperService, AuthorizationService authorizationService) {
        this.encryptionWrapperService = encryptionWrapperService;
        this.authorizationService = authorizationService;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        log.debug("Filter validate user Profile");
        Cookie cookie = requestContext.getCookies().get(USER_PROFILE_COOKIE_NAME);
        // The cookie wins whenever it is present, even if its value differs from the header's; the
        // header is read only when there is no cookie.
        String profileToken = cookie != null ? cookie.getValue() : requestContext.getHeaderString(USER_PROFILE_HEADER_NAME);
        // A missing token is rejected before any decryption is attempted.
        if (null == profileToken) {
            throw new ForbiddenException(COULD_NOT_VALIDATE_USER);
        }
        String userProfileToken = encryptionWrapperService.getMasterEncryptionWrapper().decryptIfNeeded(profileToken)
                .getDecryptedData().toString();
        // Exactly one colon is required: "a:b:c" gives three parts and "a:" gives one, since split
        // drops trailing empty strings, and both are rejected.
        String[] tokenData = userProfileToken.split(":");
        if (tokenData.length != 2 || StringUtils.isBlank(tokenData[0]) || StringUtils.isBlank(tokenData[1])) {
            // 0 - subject with auth token
            // 1 - millis from epoch
            log.warn("Missing information in user profile token");
            throw new ForbiddenException(COULD_NOT_VALIDATE_USER);
        }
        // The subject is asserted before the age check, so an invalid subject fails even on a
        // fresh token.
        authorizationService.assertImpersonationToken(tokenData[0]);
        // Thirty minutes is 1,800,000 ms; a token 1,800,001 ms old is rejected, while one exactly
        // 1,800,000 ms old passes.
        if (ClockUtils.epochMillis() - Long.parseLong(tokenData[1]) > TimeUnit.MINUTES.toMillis(30)) {
            log.warn("User profile token is already expired");
            throw new ForbiddenException(COULD_NOT_VALIDATE_USER);
        }
    }
}
