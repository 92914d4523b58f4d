package org.jalrenor.access.server.service.servicetrust;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenServiceImpl;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.springframework.stereotype.Service;

/**
 * Service trust: an admin pairs a client with this server for a use case by giving it a pairing
 * token, which does not expire and is good only for exchanging (scope
 * {@code internal:service-trust/pairing/<use case>:x}); the client then exchanges it, as long as it
 * is not revoked, for access tokens of users. Both tokens carry the server's base URL in their
 * extension ({"base_url":..}).
 */
@Service
public class ServiceTrustService {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final TokenService tokenService;
    private final InternalAccessHome home;

    public ServiceTrustService(TokenService tokenService, InternalAccessHome home) {
        this.tokenService = tokenService;
        this.home = home;
    }

    /**
     * A pairing token of the user for the use case.
     */
    public CreatedSignedToken createPairingToken(UseCase useCase, String baseUrl, String subject) {
        return tokenService.createToken(TokenSpec.create()
                .subject(userSubject(subject))
                .scope(List.of("internal:service-trust/pairing/" + useCase.getName() + ":x"))
                .expiresIn(0L)
                .extension(extension(baseUrl))
                .description("Service trust pairing: " + useCase.getName()));
    }

    /**
     * An access token of the user (the user scope, the default lifetime) for the use case, made
     * with the pairing token.
     */
    public CreatedSignedToken exchangeToken(String subject, UseCase useCase, String baseUrl, String pairingTokenValue) {
        String pairingTokenId = JwtAccessTokenImpl.parseTokenValue(pairingTokenValue).getTokenId();
        return tokenService.createToken(TokenSpec.create()
                .subject(userSubject(subject))
                .scope(List.of(TokenServiceImpl.USER_SCOPE))
                .extension(extension(baseUrl))
                .description("Service trust " + useCase.getName() + ", exchanged with pairing token " + pairingTokenId));
    }

    private String userSubject(String username) {
        return home.getUserSubject(username);
    }

    private static String extension(String baseUrl) {
        try {
            return JSON.writeValueAsString(Map.of("base_url", baseUrl));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
