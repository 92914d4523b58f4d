/*
 * Turns a SAML RelayState value into a redirect URI that carries a short-lived token for the
 * logged-in user. The relay state is decrypted if needed and verified as a token, and its
 * extension JSON must hold a Base64-encoded return_url. A new token embedding the user under "usr"
 * is then signed, encrypted if needed and appended to that URL as the "code" query parameter. A
 * blank or unverifiable relay state, or one without a non-blank return_url, yields null.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.rest.user.UiLoggedInUserResponse;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SamlRedirectURIBuilder {

    private final TokenService tokenService;
    private final CryptoService cryptoService;
    private final AuthenticationService authenticationService;
    private final JsonUtils jsonUtils = JsonUtils.getInstance();

    public SamlRedirectURIBuilder(TokenService tokenService, CryptoService cryptoService, AuthenticationService authenticationService) {
        this.tokenService = tokenService;
        this.cryptoService = cryptoService;
        this.authenticationService = authenticationService;
    }

    /**
     * The result is null, not an empty Optional, when any step finds nothing, so callers must
     * check it before use.
     */
    public URI build(UiLoggedInUserResponse loggedInUser, String relayState) {
        return extractAndVerifyToken(relayState)
                .flatMap(this::extractFromToken)
                .map(returnUrl -> buildWithToken(loggedInUser, returnUrl))
                .orElse(null);
    }

    /**
     * SneakyThrows lets a URISyntaxException from an unparseable return URL, and JSON
     * serialization errors, escape unchecked.
     */
    @SneakyThrows
    private URI buildWithToken(UiLoggedInUserResponse loggedInUser, String returnUrl) {
        // Map.of rejects null values, so loggedInUser must be non-null here.
        Map<String, UiLoggedInUserResponse> ext = Map.of("usr", loggedInUser);
        CreatedSignedToken token = tokenService.createToken(TokenSpec.create().subject(loggedInUser.getName())
                .expiresIn(60L)
                .scope("-").extension(jsonUtils.writeValueAsString(ext)));
        // URIBuilder keeps the return URL's existing query, so a URL ending in "?a=1" becomes
        // "?a=1&code=<token>".
        return new URIBuilder(returnUrl)
                .addParameter("code", cryptoService.encryptIfNeeded(token.getAccessToken().getTokenValue()))
                .build();
    }

    /**
     * A missing return_url key or a non-text value turns into empty through the null-returning map
     * steps. Invalid Base64 throws IllegalArgumentException instead, and the decoded bytes are
     * read with the platform default charset.
     */
    private Optional<String> extractFromToken(JwtAccessToken jwtAccessToken) {
        return Optional.of(jsonUtils.readTree(jwtAccessToken.getExtension()))
                .map(json -> json.get("return_url"))
                .map(JsonNode::textValue)
                .map(Base64.getDecoder()::decode)
                .map(String::new)
                .filter(StringUtils::isNotBlank);
    }

    /**
     * A blank input returns early, so no decryption or verification is attempted.
     */
    private Optional<JwtAccessToken> extractAndVerifyToken(String redirectUrlToken) {
        if (StringUtils.isBlank(redirectUrlToken)) {
            return Optional.empty();
        }
        String decrypted = cryptoService.decryptIfNeeded(redirectUrlToken);
        TokenVerifyResult verify = authenticationService.verifyToken(decrypted);
        if (verify.isSuccessful()) {
            // A successful verification without an access token also ends as empty.
            return Optional.ofNullable(verify.getAccessToken());
        }
        log.debug("Couldn't verify token. Reason {}", verify.getReason());
        return Optional.empty();
    }
}
