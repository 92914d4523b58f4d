/*
 * Handles admin-only create, read, update and delete for named OAuth provider settings, plus the
 * general OAuth settings. Each REST model is converted through OAuthProvidersRestMapper before
 * OAuthProvidersService is called. The class carries no @Path of its own, so its paths are
 * relative to wherever it is mounted. Reads return masked secrets from the mapper, while create
 * and update respond with the request body as received.
 */
package org.jalrenor.access.server.rest.resource.oauth;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.springframework.stereotype.Component;

/**
 * This resource is used to access OAuth settings (all operations require admin rights)
 */
@Slf4j
@Component
@Authorized(AuthorizationType.ADMIN)
public class OAuthProvidersSubResource {

    private final OAuthProvidersService service;
    private final OAuthProvidersRestMapper mapper;

    public OAuthProvidersSubResource(OAuthProvidersService service,
                                     OAuthProvidersRestMapper mapper) {
        this.service = service;
        this.mapper = mapper;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@Valid OAuthProviderSettingRestModel request) {
        log.debug("create oauth settings: '{}'", request.name());
        service.create(mapper.toEntity(request));
        // Returns 201 with the validated request itself, not a re-read of what the service stored.
        return Response.status(Response.Status.CREATED).entity(request).build();
    }

    @PUT
    @Path("{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@Valid OAuthProviderSettingRestModel request,
                           @PathParam("name") String name) {
        // The path name must equal the body name, case-sensitively: PUT /foo with name "Foo"
        // throws before the service is called, so a setting cannot be renamed through this
        // endpoint.
        verifyNames(request.name(), name);
        service.update(mapper.toEntity(request));
        return Response.ok(request).build();
    }

    private void verifyNames(String modelName, String paramName) {
        if (!modelName.equals(paramName)) {
            throw new IllegalArgumentException("Names do not match");
        }
    }

    @DELETE
    @Path("{name}")
    public Response deleteLdapSetting(@PathParam("name") String name) {
        log.debug("delete oauth settings request. name: {}", name);
        // Responds 204 whatever the service does with an unknown name, unless it throws.
        service.delete(name);
        return Response.noContent().build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAll() {
        List<OAuthProviderSetting> settings = service.list();
        // Each stored setting goes through fromEntity, so the list carries placeholders instead of
        // client secrets.
        return Response.ok(mapper.fromEntities(settings)).build();
    }

    @GET
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("name") String name) {
        // An empty result becomes a JAX-RS NotFoundException, which the runtime answers with 404;
        // the second argument is passed as false.
        OAuthProviderSetting setting = service.getSetting(name, false)
                .orElseThrow(() -> new NotFoundException("oauth setting not found. name: " + name));
        return Response.ok(mapper.fromEntity(setting)).build();
    }

    @PUT
    @Path("general_settings")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setGeneralSettings(OAuthProviderGeneralSettingsRequest settings) {
        // The body is not annotated @Valid, so it goes straight to the mapper, and a null body
        // maps to a null entity.
        service.setGeneralSettings(mapper.toEntity(settings));
        return Response.noContent().build();
    }

    @GET
    @Path("general_settings")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGeneralSettings() {
        return Response.ok(mapper.fromEntity(service.getGeneralSettings())).build();
    }
}
