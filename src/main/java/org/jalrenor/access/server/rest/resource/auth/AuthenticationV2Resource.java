package org.jalrenor.access.server.rest.resource.auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.Generated;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.rest.user.UiLoggedInUserResponse;
import org.jalrenor.access.server.rest.filter.SkipAuthorization;
import org.jalrenor.access.server.rest.resource.tokens.ResponseEntityModel;
import org.jalrenor.access.server.security.authentication.SecurityContextUtils;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.JfrogClientLoginService;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/authentication")
public class AuthenticationV2Resource {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(AuthenticationV2Resource.class);
    private final UserLoginService service;
    private final JfrogClientLoginService jfrogClientLoginService;
    private final UiUsersConverter uiUsersConverter;
    private final AuthorizationService authorizationService;
    private final boolean isSaas;

    public AuthenticationV2Resource(UserLoginService service, UiUsersConverter uiUsersConverter,
                                    AuthorizationService authorizationService,
                                    JfrogClientLoginService jfrogClientLoginService,
                                    InternalConfigurationServicePool internalConfigurationServicePool) {
        this.service = service;
        this.uiUsersConverter = uiUsersConverter;
        this.authorizationService = authorizationService;
        this.jfrogClientLoginService = jfrogClientLoginService;
        this.isSaas = internalConfigurationServicePool.getSystemConfiguration().getIsSaas();
    }

    @GET
    @Path("login")
    @Produces("application/json; charset=UTF-8")
    @SkipAuthorization
    public UiLoggedInUserResponse login() {
        return this.uiUsersConverter.toUiLoggedInUserResponse(SecurityContextUtils.getLoggedInUser());
    }

    @GET
    @Path("reauthenticate")
    @Produces("application/json; charset=UTF-8")
    @SkipAuthorization
    public UiLoggedInUserResponse reauthenticate() {
        return this.uiUsersConverter.toUiLoggedInUserResponse(SecurityContextUtils.getLoggedInUser());
    }

    @GET
    @Path("realms")
    @Produces("application/json; charset=UTF-8")
    public List<String> getEnabledRealms() {
        // Verify super user
        authorizationService.assertServiceAdmin();
        return service.getEnabledRealms();
    }

    @PUT
    @Path("realms/{realm}")
    @Produces("application/json; charset=UTF-8")
    public List<String> enableRealm(@PathParam("realm") String realm) {
        // Verify super user
        authorizationService.assertServiceAdmin();
        return service.enableRealm(realm);
    }

    @DELETE
    @Path("realms/{realm}")
    @Produces("application/json; charset=UTF-8")
    public List<String> disableRealm(@PathParam("realm") String realm) {
        // Verify super user
        authorizationService.assertServiceAdmin();
        return service.disableRealm(realm);
    }

    @POST
    @Path("jfrog_client_login/request")
    @Consumes("application/json; charset=UTF-8")
    public Response jfrogClientLoginRequest(JfrogClientLogin jfrogClientLogin) {
        // Anyone can call this endpoint
        this.jfrogClientLoginService.jfrogClientLoginRequest(jfrogClientLogin.session());
        return Response.ok().build();
    }

    @POST
    @Path("jfrog_client_login/response")
    @Consumes("application/json; charset=UTF-8")
    public Response jfrogClientLoginResponse(JfrogClientLogin jfrogClientLogin) {
        // Super user or impersonation token only
        authorizationService.assertServiceAdminOrImpersonationToken();
        this.jfrogClientLoginService.jfrogClientLoginResponse(jfrogClientLogin.session());
        return Response.ok().build();
    }

    @GET
    @Path("jfrog_client_login/token/{session}")
    @Produces("application/json; charset=UTF-8")
    public Response getToken(@PathParam("session") String session) {
        // Anyone can call this endpoint
        TokenResponseModel token = this.jfrogClientLoginService.generateJfrogClientLoginToken(session);
        return Response.ok(ResponseEntityModel.fromTokenResponseModel(token)).build();
    }

    @GET
    @Path("disable_api_key_creation")
    @Produces("application/json; charset=UTF-8")
    public Response getDisableApiKey() {
        // Service admin on SaaS, admin otherwise
        if (isSaas) {
            authorizationService.assertServiceAdmin();
        } else {
            authorizationService.assertAdmin();
        }
        return Response.ok(DisableApiKeyCreationRestModel.builder().disableApiKeyCreation(service.getDisableApiKeyCreation()).build()).build();
    }

    @PUT
    @Path("disable_api_key_creation")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response setDisableApiKey(DisableApiKeyCreationRestModel value) {
        // Service admin on SaaS, admin otherwise
        if (isSaas) {
            authorizationService.assertServiceAdmin();
        } else {
            authorizationService.assertAdmin();
        }
        service.setDisableApiKeyCreation(value.isDisableApiKeyCreation());
        return Response.ok(DisableApiKeyCreationRestModel.builder().disableApiKeyCreation(service.getDisableApiKeyCreation()).build()).build();
    }

    @GET
    @Path("disable_api_key_authentication")
    @Produces("application/json; charset=UTF-8")
    public Response getDisableApiKeyAuthentication() {
        // Service admin on SaaS, admin otherwise
        if (isSaas) {
            authorizationService.assertServiceAdmin();
        } else {
            authorizationService.assertAdmin();
        }
        return Response.ok(DisableApiKeyAuthenticationRestModel.builder().disableApiKeyAuthentication(service.getDisableApiKeyAuthentication()).build()).build();
    }

    @PUT
    @Path("disable_api_key_authentication")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response setDisableApiKeyAuthentication(DisableApiKeyAuthenticationRestModel value) {
        // Service admin on SaaS, admin otherwise
        if (isSaas) {
            authorizationService.assertServiceAdmin();
        } else {
            authorizationService.assertAdmin();
        }
        service.setDisableApiKeyAuthentication(value.isDisableApiKeyAuthentication());
        return Response.ok(DisableApiKeyAuthenticationRestModel.builder().disableApiKeyAuthentication(service.getDisableApiKeyAuthentication()).build()).build();
    }

}
