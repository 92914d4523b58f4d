/*
 * Serves the edit-profile screen for the user resolved by impersonation-aware authorization:
 * reading the profile, unlocking it with a password, editing email, password and SSH key, issuing
 * an identity token, and verifying email with a one-time code. Reading the profile also sets a
 * USER_PROFILE_TOKEN cookie built from the username and the current epoch millis, passed through
 * the master encryption wrapper, with a 30-minute max-age. Only that GET issues the cookie, while
 * every other HTTP handler here is marked @ValidateUserProfileToken. API key requests are handed
 * to the injected UiUserApiKeySubResource under the api_key path.
 */
package org.jalrenor.access.server.rest.resource.ui.user.editprofile;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.message.internal.NewCookieProvider;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserProfileResponseModel;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.filter.LoadWorkerContext;
import org.jalrenor.access.server.rest.filter.ReAuthenticate;
import org.jalrenor.access.server.rest.filter.UserProperty;
import org.jalrenor.access.server.rest.filter.ValidateUserProfileToken;
import org.jalrenor.access.server.rest.resource.tokens.ResponseEntityModel;
import org.jalrenor.access.server.security.authentication.UserAuthenticationMapper;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.UserAuthenticationService;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.user.EditUserRequest;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Component;

@Component
@Authorized(AuthorizationType.IMPERSONATION)
@Slf4j
public class UiUserProfileSubResource {

    private final AuthorizationService authorizationService;
    private final UsersService usersService;
    private final UserAuthenticationService userAuthenticationService;
    private final EncryptionWrapperService encryptionWrapperService;
    private final TokenService tokenService;
    private final UserAuthenticationMapper authenticationMapper;
    private final UiUserApiKeySubResource uiUserApiKeySubResource;

    public UiUserProfileSubResource(AuthorizationService authorizationService, UsersService usersService, UserAuthenticationService userAuthenticationService,
                                    EncryptionWrapperService encryptionWrapperService, TokenService tokenService,
                                    UserAuthenticationMapper authenticationMapper, UiUserApiKeySubResource uiUserApiKeySubResource) {
        this.authorizationService = authorizationService;
        this.usersService = usersService;
        this.encryptionWrapperService = encryptionWrapperService;
        this.authenticationMapper = authenticationMapper;
        this.userAuthenticationService = userAuthenticationService;
        this.tokenService = tokenService;
        this.uiUserApiKeySubResource = uiUserApiKeySubResource;
    }


    /**
     * Sub-resource locator with no HTTP method, so JAX-RS dispatches requests under api_key to the
     * handlers of the returned bean.
     */
    @Path("api_key")
    public UiUserApiKeySubResource userApiKey() {
        return uiUserApiKeySubResource;
    }


    /**
     * Get user information to show in edit profile page
     */
    @GET
    @Authorized(value = AuthorizationType.IMPERSONATION, customData = @UserProperty(key = UsersUtil.BuiltInUserProperty.updatable_profile, value = true))
    public Response getUserProfile() {
        // Unlike the other handlers, this one's @Authorized also carries a condition that the
        // built-in updatable_profile user property is true.
        User user = authorizationService.loggedInImpersonatedUser();
        log.debug("get user profile request with username {}", user.getUsername());

        UserProfileResponseModel userProfileResponse = authenticationMapper.toUserProfileResponse(user);

        // This method has no @Produces, so the JSON type and UTF-8 charset are set on the response
        // itself. A fresh cookie, with a new timestamp, is attached on each read.
        return Response.ok(userProfileResponse)
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .cookie(createUserProfileCookie(user.getUsername()))
                .build();
    }


    /**
     * Verify password for edit profile page
     */
    @POST
    @Path("unlock")
    @ValidateUserProfileToken
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    public Response userProfileUnlock(UnlockUserProfileRequest requestModel) {
        log.debug("unlock user profile");
        User user = authorizationService.loggedInImpersonatedUser();

        // The username and the submitted password go to unlockUserProfile. The user it returns is
        // mapped the same way as in the GET, but no cookie is set here.
        UserProfileResponseModel userProfileResponse = authenticationMapper.toUserProfileResponse(
                userAuthenticationService.unlockUserProfile(user.getUsername(), requestModel.getPassword()));

        return Response.ok(userProfileResponse)
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .build();
    }

    /**
     * Creating user identity token for users editing their user profile.
     */
    @POST
    @Path("identity_token")
    @ValidateUserProfileToken
    @LoadWorkerContext
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    public Response createIdentityToken(UserProfileIdentityTokenRequest tokenRequest) {
        // Only the description is taken from the request, and createIdentityToken receives no
        // username. The token is wrapped with ResponseEntityModel.fromTokenResponseModel and
        // returned with 200.
        TokenResponseModel identityToken = tokenService.createIdentityToken(tokenRequest.getDescription());
        return Response.ok(ResponseEntityModel.fromTokenResponseModel(identityToken)).build();
    }


    /**
     * Edit user profile
     */
    @PATCH
    @ReAuthenticate
    @ValidateUserProfileToken
    @Consumes(MediaType.APPLICATION_JSON)
    public Response editUserProfile(EditUserProfileRequest userProfileRequest) {
        User user = authorizationService.loggedInImpersonatedUser();
        log.debug("editUserProfile request with username {}, email {}", user.getUsername(), userProfileRequest.getEmail());

        // Only email, password and SSH key are copied into the service request. This is also the
        // only handler here marked @ReAuthenticate.
        EditUserRequest userRequest = EditUserRequest.builder()
                .email(userProfileRequest.getEmail())
                .password(userProfileRequest.getPassword())
                .ssh(userProfileRequest.getSsh())
                .build();

        // The edit targets the resolved user's username, never a name from the body, and success
        // replies 204.
        usersService.edit(user.getUsername(), userRequest);
        return Response.noContent().build();
    }

    /**
     * Send email with verification code
     */
    @GET
    @Path("verify_email")
    @ValidateUserProfileToken
    public Response verifyEmailDispatch() {
        User user = authorizationService.loggedInImpersonatedUser();
        log.debug("triggering verify email for username {}", user.getUsername());
        // The whole User is passed rather than just the username, and the reply is 204 once the
        // call returns.
        usersService.sendVerifyEmail(user);
        return Response.noContent().build();
    }


    /**
     * Verify user email with otp
     */
    @PUT
    @Path("verify_email")
    @ValidateUserProfileToken
    @Consumes(MediaType.APPLICATION_JSON)
    public Response verifyEmail(EmailVerificationRequest verificationRequest) {
        User user = authorizationService.loggedInImpersonatedUser();
        log.debug("verify email request with username {}", user.getUsername());
        // otp is an Integer, so it is null when the JSON omits otp, and it is forwarded unchanged.
        usersService.verifyEmail(user, verificationRequest.otp());
        return Response.noContent().build();
    }

    /**
     * Builds the cookie as a Set-Cookie style string and parses it with Jersey's NewCookieProvider
     * rather than building a NewCookie directly.
     */
    private NewCookie createUserProfileCookie(String username) {
        // The plaintext is username, a colon, then epoch millis; for user bob at 1000 ms it is
        // bob:1000.
        String userProfileToken = encryptionWrapperService.getMasterEncryptionWrapper().encryptIfNeeded(
                "%s:%s".formatted(username, ClockUtils.epochMillis())
        );
        // Attributes are joined with semicolons. max-age is 30 minutes, that is 1800 seconds,
        // path=/ sends the cookie for every path, and httponly hides it from page scripts.
        String cookie = String.join(";",
                "USER_PROFILE_TOKEN=" + userProfileToken,
                "path=/",
                "max-age=" + TimeUnit.MINUTES.toSeconds(30L),
                "httponly"
        );
        return new NewCookieProvider().fromString(cookie);
    }




}
