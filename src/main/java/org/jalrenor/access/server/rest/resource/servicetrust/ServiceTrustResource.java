/*
 * REST endpoints under /v1/service_trust issue pairing tokens for a named use case and later
 * exchange such a token for an access token. Creating a pairing token needs an internal or admin
 * caller, resolves the use case, and asks the service to sign a token for the logged-in username
 * and the base URL. Exchange must be called with a pairing token as the credentials. It checks the
 * token's scope and that the token is still in storage, resolves subject and target, requires the
 * pairing scope for that target, and passes the raw token value to the service. Both endpoints
 * share the subject length limit and the base URL taken from a custom URL or the current request.
 */
package org.jalrenor.access.server.rest.resource.servicetrust;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.beans.ConstructorProperties;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.rest.filter.LoadWorkerContext;
import org.jalrenor.access.server.rest.resource.oauth.TokenType;
import org.jalrenor.access.server.rest.resource.tokens.ResponseEntityModel;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.db.TokenStorageService;
import org.jalrenor.access.server.service.platform.customurl.ArtifactoryCustomUrlService;
import org.jalrenor.access.server.service.servicetrust.ServiceTrustService;
import org.jalrenor.access.server.service.servicetrust.UseCase;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.TokenResponseModelMapper;
import org.jalrenor.access.token.JwtAccessToken;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"serviceTrustService", "tokenStorageService", "authorizationService",
        "authenticationService", "customUrlService"}))
@Slf4j
@Component
@Path("/v1/service_trust")
public class ServiceTrustResource {
    // A subject of 500 characters passes; 501 or more is rejected with 400.
    private static final int MAX_SUBJECT_LENGTH = 500;
    private final ServiceTrustService serviceTrustService;
    private final TokenStorageService tokenStorageService;
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final ArtifactoryCustomUrlService customUrlService;
    // Injected per request through the JAX-RS context. It is read only to build the base URL when
    // no custom URL is configured.
    @Context
    private HttpServletRequest servletRequest;

    @POST
    @Path("/pairing/{usecase}")
    @Produces("application/json; charset=UTF-8")
    public Response createPairingToken(@PathParam("usecase") String useCase) {
        authorizationService.assertInternalMcOrAdmin();

        // An unknown use case name yields 404 here, whereas exchange answers an unknown target
        // with 400.
        UseCase verifiedUseCase = UseCase.fromName(useCase)
                .orElseThrow(() -> new NotFoundException(MessageFormat.format("Use case ''{0}'' not found", useCase)));

        // The pairing token is issued for the caller's username. A missing login gives 400 rather
        // than 401.
        String subject = getLoggedInUsernameOrFail();
        verifySubjectLength(subject);

        CreatedSignedToken pairingToken = serviceTrustService.createPairingToken(verifiedUseCase, getBaseURL(), subject);
        return Response.ok(new PairingResponse(pairingToken.getAccessToken().getTokenValue())).build();
    }

    @POST
    @Path("/exchange")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    @LoadWorkerContext
    public Response exchange(@Nonnull ExchangeRequestModel exchangeRequestModel) {
        // Only token-based logins qualify, and any other principal gets 401 before scopes are
        // looked at.
        TokenPrincipal tokenPrincipal = getTokenPrincipalOrFail();
        if (!isPairingToken(tokenPrincipal)) {
            throw new ForbiddenException(MessageFormat.format("Principal ''{0}'' does not have one of the required scopes", tokenPrincipal.getName()));
        }
        // A pairing token no longer found in token storage counts as revoked and is refused with
        // 401.
        assertPairingTokenIsNotRevoked(tokenPrincipal);
        // The logged-in name is the default subject. Because orElse evaluates its argument
        // eagerly, a missing login fails with 400 even when the body supplies a subject.
        String subject = Optional.ofNullable(exchangeRequestModel.getSubject()).orElse(getLoggedInUsernameOrFail());
        verifySubjectLength(subject);
        String target = Optional.ofNullable(exchangeRequestModel.getTarget()).orElseThrow(() -> new BadRequestException("Target must be provided"));
        UseCase useCase = UseCase.fromName(target).orElseThrow(() -> new BadRequestException(MessageFormat.format("Target ''{0}'' is invalid", target)));

        // The pairing check above only proves that some pairing scope is present. This requires
        // the scope for the requested target. For example, a use case named foo needs
        // internal:service-trust/pairing/foo:x.
        authorizationService.assertLoggedInHasAnyScope(List.of(String.format("internal:service-trust/pairing/%s:x", useCase.getName())));

        // The service receives the subject, the resolved use case, the base URL and the raw
        // pairing token value.
        CreatedSignedToken token = serviceTrustService.exchangeToken(subject, useCase, getBaseURL(),
                tokenPrincipal.getAccessToken().getTokenValue());

        // The created token is mapped to the common token response shape, tagged with the
        // access-token type signature.
        return Response.ok(ResponseEntityModel.fromTokenResponseModel(
                TokenResponseModelMapper.MAPPER.fromCreatedSignedToken(token, TokenType.AccessToken.getSignature()))).build();
    }

    private TokenPrincipal getTokenPrincipalOrFail() {
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (!(principal instanceof TokenPrincipal)) {
            throw new UnauthorizedException();
        }
        return (TokenPrincipal) principal;
    }

    private void assertPairingTokenIsNotRevoked(TokenPrincipal tokenPrincipal) {
        JwtAccessToken accessToken = tokenPrincipal.getAccessToken();
        // The lookup is by token id. An empty result means the token has been removed from
        // storage.
        if (tokenStorageService.findTokenById(accessToken.getTokenId()).isEmpty()) {
            throw new UnauthorizedException("Token was revoked");
        }
    }

    private boolean isPairingToken(TokenPrincipal tokenPrincipal) {
        // Any scope with the pairing prefix qualifies, whatever use case name follows it.
        return tokenPrincipal.getAccessToken().hasScopeMatching(s -> s.startsWith("internal:service-trust/pairing/"));
    }

    private void verifySubjectLength(String subject) {
        if (subject.length() > MAX_SUBJECT_LENGTH) {
            throw new BadRequestException(MessageFormat.format("The subject field must have less than {0} characters", MAX_SUBJECT_LENGTH));
        }
    }

    private String getLoggedInUsernameOrFail() {
        return authorizationService.getLoggedIn().orElseThrow(() -> new BadRequestException("Invalid user"));
    }

    private String getBaseURL() {
        // A configured custom base URL wins. orElse still builds the request URL on every call,
        // which needs the injected request to be present.
        return customUrlService.getCustomBaseUrl().orElse(constructUrlFromRequest());
    }

    private String constructUrlFromRequest() {
        // The parts are joined as scheme, "://", host, ":", port and context path. The port is
        // always included, even when it is the scheme's default, and an empty context path leaves
        // nothing after the port.
        return servletRequest.getScheme() + "://" + servletRequest.getServerName() + ":" + servletRequest.getServerPort() + servletRequest.getContextPath();
    }
}
