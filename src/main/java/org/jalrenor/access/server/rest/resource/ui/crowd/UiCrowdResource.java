/*
 * JAX-RS resource under /ui/crowd for managing the CrowdSetting integration and for signing in and
 * out through its SSO token. Each admin endpoint first calls
 * assertImpersonationAdminOrServiceAdmin, then converts between UI models and entities with
 * UiCrowdRestMapper, passing CryptoService so passwords are decrypted on the way in and encrypted
 * on the way out. The search and test endpoints act on the submitted setting rather than the
 * stored one. Login checks the stored setting before handing the token and servlet request to
 * AccessCrowdHttpAuthenticator.
 */
package org.jalrenor.access.server.rest.resource.ui.crowd;

import static org.jalrenor.common.platform.subscription.SubscriptionType.PRO;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.authentication.CrowdGroup;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.rest.filter.Entitled;
import org.jalrenor.access.server.rest.filter.TestConnection;
import org.jalrenor.access.server.rest.resource.auth.UiUsersConverter;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClientSupplier;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdHttpAuthenticator;
import org.jalrenor.access.server.service.auth.crowd.CrowdService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.license.Product.Type;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.common.ArgUtils;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/ui/crowd")
public class UiCrowdResource {
    private final AuthorizationService authorizationService;
    private final CrowdService crowdService;
    private final UiCrowdRestMapper mapper;
    private final AccessCrowdHttpAuthenticator crowdHttpAuthenticator;
    private final UiUsersConverter uiUsersConverter;
    private final CryptoService cryptoService;
    private final AccessCrowdClientSupplier accessCrowdClientSupplier;
    /**
     * Injected by JAX-RS per request and passed to the authenticator during SSO login.
     */
    @Context
    private HttpServletRequest servletRequest;

    public UiCrowdResource(AuthorizationService authorizationService,
                           CrowdService crowdService,
                           UiCrowdRestMapper mapper,
                           AccessCrowdHttpAuthenticator crowdHttpAuthenticator,
                           UiUsersConverter uiUsersConverter,
                           CryptoService cryptoService,
                           AccessCrowdClientSupplier accessCrowdClientSupplier) {
        this.authorizationService = authorizationService;
        this.crowdService = crowdService;
        this.mapper = mapper;
        this.crowdHttpAuthenticator = crowdHttpAuthenticator;
        this.uiUsersConverter = uiUsersConverter;
        this.cryptoService = cryptoService;
        this.accessCrowdClientSupplier = accessCrowdClientSupplier;
    }

    /**
     * The authorization check runs before validation, so a caller without rights is rejected
     * before any payload error is reported. The response is mapped back from the saved entity, so
     * it carries the encrypted password and the supplier's cookie name, not the raw input.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Entitled(subscriptionType = PRO, license = Type.COMMERCIAL, saasLicense = Type.COMMERCIAL)
    public Response upsertCrowdSetting(@Nonnull UiCrowdSettingRestModel crowdSetting) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        validateSetting(crowdSetting);
        CrowdSetting setting = mapper.toEntity(crowdSetting, cryptoService);
        crowdService.upsertCrowdSetting(setting);
        return Response.ok(mapper.toRestModel(setting, cryptoService, accessCrowdClientSupplier)).build();
    }

    /**
     * Performs validation of the crowd settings that the user submitted, if the enable integration is true,
     * the rest of the payload for this crowd settings need to be set or the update will be rejected.
     * @param crowdSetting the crowd setting to verify
     */
    private void validateSetting(UiCrowdSettingRestModel crowdSetting) {
        // With the integration disabled, blank URL, application name and password are all accepted
        // and stored.
        if (crowdSetting.isEnableIntegration()) {
            ArgUtils.requireNonBlank(crowdSetting.getServerUrl(), "URL is empty");
            ArgUtils.requireNonBlank(crowdSetting.getApplicationName(), "Application name is empty");
            ArgUtils.requireNonBlank(crowdSetting.getPassword(), "Password is empty");
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCrowdIntegration() {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        // When nothing is stored, the response is built from CrowdService.DEFAULT_SETTING instead
        // of returning 404.
        CrowdSetting crowdSetting = crowdService.getCrowdSetting().orElse(CrowdService.DEFAULT_SETTING);
        return Response.ok(mapper.toRestModel(crowdSetting, cryptoService, accessCrowdClientSupplier)).build();
    }

    @POST
    @Path("search")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchCrowdGroups(@QueryParam("username") String username, UiCrowdSettingRestModel crowdSetting) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        // Uses the setting in the request body, so groups can be searched before that setting is
        // saved.
        List<CrowdGroup> crowdGroups = crowdService.searchGroups(username, mapper.toEntity(crowdSetting, cryptoService));
        return Response.ok(crowdGroups.stream().map(mapper::toRestModel).toList()).build();
    }

    @POST
    @Path("import")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importCrowdGroups(List<UiCrowdGroupRestModel> crowdGroups) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        // Only groups flagged for import are mapped and passed on. Outbound group models always
        // carry this flag as false, so the client must set it. An empty or fully unflagged list
        // reaches importCrowdGroup as an empty list.
        List<CrowdGroup> groupsToBeImported = crowdGroups.stream().filter(UiCrowdGroupRestModel::isImportIntoArtifactory).map(mapper::toEntity).toList();
        crowdService.importCrowdGroup(groupsToBeImported);
        return Response.ok().build();
    }

    @POST
    @Path("test")
    @Consumes(MediaType.APPLICATION_JSON)
    @TestConnection
    public Response testConnection(UiCrowdSettingRestModel crowdSetting) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        // Success is a bare 204; a failed connection surfaces only as an exception from
        // testConnection.
        crowdService.testConnection(mapper.toEntity(crowdSetting, cryptoService));
        return Response.noContent().build();
    }

    /**
     * Performs an authentication via a crowd enabled SSO request. If crowd SSO is not enabled it will throw
     * a {@link AuthenticationServiceException} exception
     * @param userSso a {@link UserSso} that contains the token to authenticate
     * @return the authenticated user
     */
    @POST
    @Path("sso/login")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Entitled(subscriptionType = PRO, license = Type.COMMERCIAL, saasLicense = Type.COMMERCIAL)
    public Response loginSso(UserSso userSso){
        // A missing body or a blank token is rejected as invalid input before the stored setting
        // is read.
        if(userSso == null || StringUtils.isBlank(userSso.ssoToken())){
            throw new IllegalArgumentException("Invalid payload");
        }
        // SSO counts as enabled only when a setting exists, is enabled and does not use direct
        // authentication. An enabled setting with directAuthentication true still leads to the
        // exception below.
        boolean ssoEnabled = crowdService.getCrowdSetting().map(setting -> setting.isEnable() && !setting.isDirectAuthentication()).orElse(false);
        if(!ssoEnabled){
            throw new AuthenticationServiceException("SSO Request detected but SSO is not configured or enabled");
        }
        // The servlet request is passed along with the token; the returned LoginUser is converted
        // into the UI's logged-in-user response.
        LoginUser loginUser = crowdHttpAuthenticator.authenticateSsoUser(userSso.ssoToken(),servletRequest);
        return Response.ok(uiUsersConverter.toUiLoggedInUserResponse(loginUser)).build();
    }

    /**
     * Invalidates the given SSO token on logout.
     * @param userSso the user's SSO token that we will use to perform the session invalidation.
     * @return a response with status 204 no content
     */
    @POST
    @Path("sso/logout")
    @Consumes(MediaType.APPLICATION_JSON)
    @Entitled(subscriptionType = PRO, license = Type.COMMERCIAL, saasLicense = Type.COMMERCIAL)
    public Response logout(UserSso userSso) {
        // Unlike login, this endpoint neither checks the stored setting nor asserts admin rights
        // before invalidating the token.
        crowdHttpAuthenticator.invalidateSsoToken(userSso.ssoToken());
        return Response.noContent().build();
    }

}
