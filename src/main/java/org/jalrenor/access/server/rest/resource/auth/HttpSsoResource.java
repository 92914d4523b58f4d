/*
 * Admin-only REST endpoints under /v1/httpsso that read and upsert the HTTP SSO setting, refused
 * on SaaS deployments. Each method asserts admin, then asserts on-prem, then uses the mapper to
 * convert between the REST model and the stored entity.
 */
package org.jalrenor.access.server.rest.resource.auth;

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
import org.jalrenor.access.server.rest.resource.ui.httpsso.HttpSsoRestMapper;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoSettingService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/v1/httpsso")
public class HttpSsoResource {
    private final AuthorizationService authorizationService;
    private final HttpSsoSettingService httpSsoSettingService;
    private final HttpSsoRestMapper mapper;
    private final boolean isSaas;

    @Autowired
    public HttpSsoResource(AuthorizationService authorizationService,
                    HttpSsoSettingService httpSsoSettingService,
                    AccessInternalConfigurationService configurationService,
                    HttpSsoRestMapper mapper) {
        this.authorizationService = authorizationService;
        this.httpSsoSettingService = httpSsoSettingService;
        this.mapper = mapper;
        // Read once at construction into a final field, so this bean keeps the deployment mode it
        // saw at startup.
        this.isSaas = configurationService.getSystemConfiguration().getIsSaas();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response upsertHttpSsoSetting(@Nonnull HttpSsoSettingRestModel restModel) {
        authorizationService.assertAdmin();
        // Runs after the admin assertion, so a SaaS request is checked for admin before being
        // refused as unsupported.
        assertOnPrem();

        HttpSsoSetting setting = mapper.toEntity(restModel);

        httpSsoSettingService.upsertHttpSsoSettings(setting);
        // The response is mapped from the entity just passed to the service, not re-read from
        // storage.
        return Response.ok(mapper.toRestModel(setting)).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHttpSsoSetting() {
        authorizationService.assertAdmin();
        assertOnPrem();

        // When nothing is stored, HttpSsoSettingService.DEFAULT is returned, so the endpoint
        // always answers with a setting body.
        HttpSsoSetting httpSsoSetting = httpSsoSettingService.getHttpSsoSettings()
                .orElse(HttpSsoSettingService.DEFAULT);
        return Response.ok(mapper.toRestModel(httpSsoSetting)).build();
    }

    private void assertOnPrem() {
        // Logs a warning and throws ForbiddenException, which stops both endpoints before any
        // setting is read or written.
        if (isSaas) {
            log.warn("Http sso unsupported on Saas");
            throw new ForbiddenException("Unsupported");
        }
    }
}
