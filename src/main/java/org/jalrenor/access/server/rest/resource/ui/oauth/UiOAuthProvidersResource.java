/*
 * Exposes admin REST endpoints under /ui/oauth/providers for creating, updating, deleting, listing
 * and reading OAuth provider settings, and for reading and writing the global OAuth settings. Each
 * handler converts between the snake-case REST records and the domain objects with
 * UiOAuthProvidersRestMapper, then delegates to OAuthProvidersService. Every endpoint except login
 * requires IMPERSONATION_ADMIN. login returns the user from the security context, converted by
 * UiUsersConverter.
 */
package org.jalrenor.access.server.rest.resource.ui.oauth;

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
import org.jalrenor.access.server.rest.resource.auth.UiUsersConverter;
import org.jalrenor.access.server.security.authentication.SecurityContextUtils;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/ui/oauth/providers")
public class UiOAuthProvidersResource {

    private final OAuthProvidersService service;
    private final UiOAuthProvidersRestMapper mapper;
    private final UiUsersConverter uiUsersConverter;

    public UiOAuthProvidersResource(
            OAuthProvidersService service,
            UiOAuthProvidersRestMapper mapper,
            UiUsersConverter uiUsersConverter
    ) {
        this.service = service;
        this.mapper = mapper;
        this.uiUsersConverter = uiUsersConverter;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response create(@Valid UiOAuthProviderSettingRestModel request) {
        log.debug("create oauth settings: '{}'", request.name());
        service.create(mapper.toEntity(request));
        // The 201 body is the validated request itself rather than anything read back from the
        // service, so it shows what was sent, not what may have been stored.
        return Response.status(Response.Status.CREATED).entity(request).build();
    }

    @PUT
    @Path("{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response update(@Valid UiOAuthProviderSettingRestModel request, @PathParam("name") String name) {

        // The path name must equal the body name, so a PUT to /providers/a with name "b" throws
        // before the service is called, and the body cannot target a different provider than the
        // path. @Valid has already rejected a blank or null name, so modelName is non-null here.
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
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response delete(@PathParam("name") String name) {
        log.debug("delete oauth settings request. name: {}", name);
        // Deletion takes the name alone and reads no body. A 204 is returned once the service call
        // completes without throwing.
        service.delete(name);
        return Response.noContent().build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response getAll() {
        List<OAuthProviderSetting> settings = service.list();
        // An empty list from the service becomes an empty JSON array, because fromEntities maps an
        // empty list to an empty list.
        return Response.ok(mapper.fromEntities(settings)).build();
    }

    @GET
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response get(@PathParam("name") String name) {
        // An empty Optional becomes a NotFoundException, which JAX-RS reports as 404.
        OAuthProviderSetting setting = service.getSetting(name, false)
                .orElseThrow(() -> new NotFoundException("oauth setting not found. name: " + name));
        return Response.ok(mapper.fromEntity(setting)).build();
    }

    /**
     * Under JAX-RS matching, the literal general_settings segment takes precedence over the {name}
     * template. Its underscore also keeps it outside the provider name pattern.
     */
    @PUT
    @Path("general_settings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response setGeneralSettings(UiOAuthGeneralSettingsRequest settings) {
        // This body has no @Valid, so its fields reach the mapper without Bean Validation.
        service.setGeneralSettings(mapper.toEntity(settings));
        return Response.noContent().build();
    }

    @GET
    @Path("general_settings")
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response getGeneralSettings() {
        // The response reuses the same record type as the PUT body, mapped back from the entity's
        // enable flag.
        return Response.ok(mapper.fromEntity(service.getGeneralSettings())).build();
    }

    @GET
    @Path("login")
    @Produces(MediaType.APPLICATION_JSON)
    public Response login() {
        return Response.ok(uiUsersConverter.toUiLoggedInUserResponse(SecurityContextUtils.getLoggedInUser())).build();
    }

}
