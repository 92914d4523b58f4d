/*
 * Serves the /v1/auth endpoints: password login and authentication, token verification, and a
 * hand-off to the MFA sub-resource. Login and authenticate both go through authUserInternal. It
 * authenticates through AuthenticationService, using the caller's remote address from the injected
 * request context, and turns the resulting user into one user-with-groups response. Login first
 * asserts service-admin and passes isLogin true. Authenticate instead consults the lock policy
 * and, on failure, publishes a Spring bad-credentials event, but only when the configuration
 * enables client login suspension and the password is a plain password. Verify and both
 * authenticating endpoints mark their responses no-store and no-cache.
 */
package org.jalrenor.access.server.rest.resource.auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.rest.token.TokenVerifyResponseImpl;
import org.jalrenor.access.rest.user.LoginRequest;
import org.jalrenor.access.rest.user.UserWithGroupsResponse;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.rest.HttpRequestContext;
import org.jalrenor.access.server.rest.resource.auth.multifactor.MultiFactorAuthenticationSubResource;
import org.jalrenor.access.server.rest.resource.user.UserConverter;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.UserLoginDelayPolicy;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.token.AccessAuthenticationResolver;
import org.jalrenor.access.token.AccessTokenType;
import org.jalrenor.security.crypto.EncodingType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.stereotype.Component;

/**
 * @see AuthenticationV2Resource
 */
@Component
@Path("/v1/auth")
public class AuthenticationResource {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationResource.class);

    private final AuthenticationService authenticationService;
    private final AuthorizationService authorizationService;
    private final UserConverter userConverter;
    private final MultiFactorAuthenticationSubResource multiFactorAuthenticationSubResource;
    private final InternalConfigurationServicePool configurationServicePool;
    /**
     * Used only by authenticate, and only for plain-password requests when client login suspension
     * is enabled.
     */
    private final UserLoginDelayPolicy userLockDelayPolicy;
    /**
     * Receives the bad-credentials events that authenticate publishes after a failed
     * plain-password attempt.
     */
    private final ApplicationEventPublisher publisher;
    @Context
    private HttpRequestContext httpRequestContext;

    @Autowired
    public AuthenticationResource(AuthenticationService authenticationService, AuthorizationService authorizationService,
                                  UserConverter userConverter,
                                  MultiFactorAuthenticationSubResource multiFactorAuthenticationSubResource,
                                  InternalConfigurationServicePool configurationServicePool,
                                  UserLoginDelayPolicy userLockDelayPolicy,
                                  ApplicationEventPublisher publisher) {
        this.authenticationService = authenticationService;
        this.authorizationService = authorizationService;
        this.userConverter = userConverter;
        this.multiFactorAuthenticationSubResource = multiFactorAuthenticationSubResource;
        this.configurationServicePool = configurationServicePool;
        this.userLockDelayPolicy = userLockDelayPolicy;
        this.publisher = publisher;
    }

    @POST
    @Path("login")
    @Consumes("application/json")
    @Produces("application/json; charset=UTF-8")
    public Response authLogin(LoginRequest requestModel) {
        log.debug("login request with user: '{}'", requestModel.getUsername());
        // super-admin permissions required
        authorizationService.assertServiceAdmin();
        // The service-admin assertion runs before this call, so credentials are checked only after
        // it has returned.
        return authUserInternal(requestModel, true);
    }

    /**
     * This endpoint will return 200 if authentication succeeds + user details, or 401 Unauthorized.
     */
    @POST
    @Path("authenticate")
    @Consumes("application/json")
    @Produces("application/json; charset=UTF-8")
    public Response authenticate(LoginRequest requestModel) {
        // True only for a non-null password that is neither API-key encoded nor recognised as an
        // access token; a null password gives false, which skips both the lock check and the
        // failure event.
        boolean credsAreBasic = requestModel.getPassword() != null &&
                !EncodingType.ARTIFACTORY_API_KEY.isEncodedByMe(requestModel.getPassword()) &&
                AccessAuthenticationResolver.getAccessTokenType(requestModel.getPassword()) == AccessTokenType.NOT_VALID_TOKEN;
        // Read from the internal configuration before the try block, so the same value governs the
        // lock check and the catch branch.
        boolean clientLoginSuspensionEnabled = ((AccessConfiguration) configurationServicePool.getInternalConfigurationService()
                .getConfiguration()).getSecurity().getUserLockPolicy().getClientLoginSuspensionEnabled();
        try {
            log.debug("authenticating request with user: '{}'", requestModel.getUsername());
            // The lock check comes before authentication, so a locked user is rejected without the
            // password being tested.
            if (clientLoginSuspensionEnabled && credsAreBasic) {
                log.debug("Client login suspension is enabled, credentials are Basic, verifying user is not locked");
                userLockDelayPolicy.assertNotLocked(requestModel.getUsername());
            }
            return authUserInternal(requestModel, false);
        } catch (UnauthorizedException e) {
            // Repeats the guard from the lock check, so only plain-password failures under client
            // login suspension produce an event; token and API-key failures are rethrown silently.
            if (clientLoginSuspensionEnabled && credsAreBasic) {
                // The event carries the username and raw password as a
                // UsernamePasswordAuthenticationToken, with the original UnauthorizedException
                // kept as the cause.
                BadCredentialsException failedLogin = new BadCredentialsException("Unauthorized", e);
                publisher.publishEvent(new AuthenticationFailureBadCredentialsEvent(
                        new UsernamePasswordAuthenticationToken(requestModel.getUsername(), requestModel.getPassword()),
                        failedLogin
                ));
            }
            // Rethrown after publishing so the caller still receives the original failure; the
            // event is only a side effect.
            throw e;
        }
    }

    @POST
    @Path("verify")
    @Consumes("text/plain")
    @Produces("application/json; charset=UTF-8")
    public Response verifyTokenPost(String tokenValue, @QueryParam("audience_service_id") String audienceServiceId) {
        return verifyTokenHandler(tokenValue, audienceServiceId);
    }

    /**
     * Has no HTTP method annotation, so JAX-RS treats it as a sub-resource locator and hands every
     * request under /v1/auth/mfa to the returned object.
     */
    @Path("mfa")
    public MultiFactorAuthenticationSubResource mfa() {
        return multiFactorAuthenticationSubResource;
    }

    private Response authUserInternal(LoginRequest requestModel, boolean isLogin) {
        // Passes isLogin through from the endpoint, and casts the result to UserPrincipal to reach
        // the underlying user.
        final UserPrincipal principal = (UserPrincipal) authenticationService.authenticate(
                requestModel.getUsername(), requestModel.getPassword(),
                httpRequestContext.getRemoteAddress(), null, null, isLogin);

        // Reuses the batch converter with a one-element list, so get(0) is the only response it
        // returns.
        List<UserWithGroupsResponse> models = userConverter.batchToUserWithGroupsResponse(Collections.singletonList(principal.getUser()), false);
        return Response.ok(models.get(0), "application/json; charset=UTF-8").cacheControl(getCacheControl()).build();
    }

    private Response verifyTokenHandler(String tokenValue, String audienceServiceIdString) {
        // A missing or blank query parameter, for example "" or "  ", becomes a null audience; any
        // other value is parsed with ServiceId.fromFormattedName.
        ServiceId audienceServiceId = StringUtils.isBlank(audienceServiceIdString) ? null : ServiceId.fromFormattedName(audienceServiceIdString);
        TokenVerifyResult entity = authenticationService.verifyToken(tokenValue, audienceServiceId);
        // When the result has no access token, the response carries a null token value; the
        // success flag and reason are copied unchanged.
        String accessTokenValue = entity.getAccessToken() == null ? null : entity.getAccessToken().getTokenValue();
        return Response.ok(new TokenVerifyResponseImpl(accessTokenValue, entity.isSuccessful(), entity.getReason())).cacheControl(getCacheControl()).build();
    }

    /**
     * Sets both no-store and no-cache, so neither clients nor intermediaries keep or reuse
     * authentication or verification results.
     */
    private CacheControl getCacheControl() {
        // prevent responses from being cached
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoStore(true);
        cacheControl.setNoCache(true);
        return cacheControl;
    }
}
