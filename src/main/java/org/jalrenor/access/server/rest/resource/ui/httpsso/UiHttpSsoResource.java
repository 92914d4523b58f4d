/*
 * Serves GET and PUT endpoints for reading and saving HTTP SSO settings from the admin UI. Each
 * call first asserts an impersonation admin or service admin, then refuses on SaaS deployments,
 * and only then reaches HttpSsoSettingService. Conversion between the UI model and the stored
 * setting goes through HttpSsoRestMapper. GET falls back to the service's DEFAULT when nothing is
 * stored.
 */
package org.jalrenor.access.server.rest.resource.ui.httpsso;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.authentication.HttpSsoSetting;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoSettingService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.stereotype.Component;

/**
 * API for UI to manage HTTP SSO settings (on-prem only)
 */
@Slf4j
@Component
@Path("/ui/httpsso")
public class UiHttpSsoResource {
    private final AuthorizationService authorizationService;
    private final HttpSsoSettingService httpSsoSettingService;
    private final HttpSsoRestMapper mapper;
    private final boolean isSaas;

    public UiHttpSsoResource(
            AuthorizationService authorizationService,
            HttpSsoSettingService httpSsoSettingService,
            AccessInternalConfigurationService configurationService,
            HttpSsoRestMapper mapper
    ) {
        this.authorizationService = authorizationService;
        this.httpSsoSettingService = httpSsoSettingService;
        this.mapper = mapper;
        // The SaaS flag is read once at construction, so a later configuration change is not seen
        // by this instance.
        this.isSaas = configurationService.getSystemConfiguration().getIsSaas();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response upsertHttpSsoSetting(@Nonnull HttpSsoSettingUiRestModel restModel) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        assertOnPrem();
        HttpSsoSetting setting = mapper.toEntity(restModel);
        httpSsoSettingService.upsertHttpSsoSettings(setting);

        // The response is built from the setting that was passed to the service, not re-read from
        // storage.
        return Response.ok(mapper.toUiRestModel(setting)).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHttpSsoSetting() {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        assertOnPrem();

        // An empty Optional means no setting is stored yet, and DEFAULT is mapped and returned
        // instead.
        HttpSsoSetting httpSsoSetting = httpSsoSettingService.getHttpSsoSettings().orElse(HttpSsoSettingService.DEFAULT);

        return Response.ok(mapper.toUiRestModel(httpSsoSetting)).build();
    }

    private void assertOnPrem() {
        // Throwing here stops the request before any setting is read or written.
        if (isSaas) {
            log.warn("Http sso unsupported on Saas");
            throw new ForbiddenException("Unsupported");
        }
    }
}
