/*
 * Re-verifies the caller's username and password from a Basic-style value in a dedicated header
 * before the request proceeds. getUserPasswordFromHeader decodes the header into a user and
 * password pair. filter rejects any missing or malformed value with ForbiddenException, then
 * passes the pair to the UI login.
 */
package org.jalrenor.access.server.rest.filter;

import com.nimbusds.jose.util.Pair;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.service.auth.UserAuthenticationService;

/**
 * A container request filter, which checks for the 'X-JFrog-Reauthentication' header and authenticates the user
 */
@Slf4j
public class ReAuthenticateFilter implements ContainerRequestFilter {

    private static final String REAUTHENTICATE_HEADER_NAME = "X-JFrog-Reauthentication";
    private static final String BASIC_AUTH = "Basic ";

    private final UserAuthenticationService userAuthenticationService;

    public ReAuthenticateFilter(UserAuthenticationService userAuthenticationService) {
        this.userAuthenticationService = userAuthenticationService;
    }

    @Override
    public void filter(ContainerRequestContext request) {
        log.debug("Filter reauthenticate header");
        String authorization = request.getHeaderString(REAUTHENTICATE_HEADER_NAME);
        Pair<String, String> userPassword = getUserPasswordFromHeader(authorization);
        // A null pair covers a missing header, a wrong prefix, bad Base64 or no usable colon; a
        // blank password is also refused.
        if (null == userPassword || StringUtils.isBlank(userPassword.getRight())) {
            log.warn("reauthenticate filter failed");
            throw new ForbiddenException("reauthenticate failed");
        }
        userAuthenticationService.uiLogin(userPassword.getLeft(), userPassword.getRight());
    }

    private Pair<String, String> getUserPasswordFromHeader(String authorization) {
        // The prefix match is case-sensitive and needs the trailing space, so "basic xyz" returns
        // null.
        if (authorization == null || !authorization.startsWith(BASIC_AUTH)) {
            return null;
        }
        log.debug("Auth header is present");
        //Authorization: Basic base64delimited(userName:userPass)
        String credentials = authorization.substring(BASIC_AUTH.length()).trim();
        String decodedCredentials;
        try {
            decodedCredentials = new String(Base64.getDecoder().decode(credentials.getBytes()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            log.debug("Invalid Base64 in {} header", REAUTHENTICATE_HEADER_NAME, e);
            return null;
        }
        // Splits at the first colon, so a password may contain colons: "bob:a:b" gives user "bob"
        // and password "a:b".
        int index = decodedCredentials.indexOf(":");
        // Rejects an empty user or password; for example ":pw" has index 0, and "bob:" has index 3
        // with length 4.
        if (index <= 0 || index >= decodedCredentials.length() - 1) {
            return null;
        }
        return Pair.of(decodedCredentials.substring(0, index), decodedCredentials.substring(index + 1));
    }
}
