package org.jalrenor.access.server.service.auth;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ResourceExhaustedException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenServiceImpl;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

/**
 * The command-line client's login: the client registers a session id, the logged-in user approves
 * it in the browser, and the client then takes a token of that user for the session, once. A
 * session lasts {@value #SESSION_MINUTES} minutes from its request.
 */
@Slf4j
@Service
public class JfrogClientLoginService {

    static final long SESSION_MINUTES = 5;
    private static final int MAX_SESSIONS = 10_000;
    private static final int MAX_SESSION_LENGTH = 256;

    /**
     * A session requested at the time; username is null until a user approves it.
     */
    private record Session(long requested, String username) {
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AuthenticationService authenticationService;
    private final UsersService usersService;
    private final TokenService tokenService;
    private final InternalAccessHome home;

    public JfrogClientLoginService(AuthenticationService authenticationService, UsersService usersService, TokenService tokenService,
                                   InternalAccessHome home) {
        this.authenticationService = authenticationService;
        this.usersService = usersService;
        this.tokenService = tokenService;
        this.home = home;
    }

    /**
     * Registers the session id.
     *
     * @throws BadRequestException for a blank or too long id, or one already registered
     */
    public void jfrogClientLoginRequest(String session) {
        if (StringUtils.isBlank(session) || session.length() > MAX_SESSION_LENGTH) {
            throw new BadRequestException("A session id of at most " + MAX_SESSION_LENGTH + " characters is required");
        }
        removeExpired();
        if (sessions.size() >= MAX_SESSIONS) {
            throw new ResourceExhaustedException("Too many client login sessions are waiting");
        }
        if (sessions.putIfAbsent(session, new Session(ClockUtils.epochMillis(), null)) != null) {
            throw new BadRequestException("Session already exists");
        }
    }

    /**
     * Approves the session for the logged-in user.
     *
     * @throws NotFoundException when the session is unknown, expired or approved by another user,
     *                           or the logged-in principal is no stored user
     */
    public void jfrogClientLoginResponse(String session) {
        User user = usersService.findByUsername(authenticationService.getLoggedInPrincipal().getName());
        removeExpired();
        Session approved = session == null ? null
                : sessions.computeIfPresent(session, (id, pending) -> pending.username() == null ? new Session(pending.requested(), user.getUsername()) : pending);
        if (approved == null || !user.getUsername().equals(approved.username())) {
            throw new NotFoundException("Session not found");
        }
        log.debug("Client login session approved by user '{}'", user.getUsername());
    }

    /**
     * A token of the user who approved the session; the session ends with it.
     *
     * @throws NotFoundException   when the session is unknown, expired or its token was taken
     * @throws BadRequestException when no user has approved the session yet
     */
    public TokenResponseModel generateJfrogClientLoginToken(String session) {
        removeExpired();
        Session pending = session == null ? null : sessions.get(session);
        if (pending != null && pending.username() == null) {
            throw new BadRequestException("Session is not approved yet");
        }
        if (pending == null || !sessions.remove(session, pending)) {
            throw new NotFoundException("Session not found");
        }
        TokenSpec spec = TokenSpec.create()
                .subject(home.getUserSubject(pending.username()))
                .scope(List.of(TokenServiceImpl.USER_SCOPE))
                .refreshable(true)
                .description("Client login");
        CreatedSignedToken token = tokenService.createToken(spec);
        Long expiration = token.getAccessToken().getExpirationTime();
        return TokenResponseModel.builder()
                .tokenType("Bearer")
                .accessToken(token.getAccessToken().getTokenValue())
                .expiresIn(expiration == null ? null : (expiration - token.getAccessToken().getIssuedAt()) / 1000)
                .refreshToken(token.getRefreshToken())
                .scope(String.join(" ", spec.getScope()))
                .username(pending.username())
                .description(spec.getDescription())
                .build();
    }

    private void removeExpired() {
        long oldest = ClockUtils.epochMillis() - TimeUnit.MINUTES.toMillis(SESSION_MINUTES);
        sessions.values().removeIf(session -> session.requested() < oldest);
    }
}
