/*
 * Mirrors the public proxy API under /ui/proxies, with the same service calls and mapper but UI
 * models and a different authorization gate. Every mutating and full-detail endpoint calls
 * assertImpersonationAdminOrServiceAdmin first; getNonAdminProxies needs only an authenticated
 * caller. Create and update map the body to a ProxySetting, validating services on the way, then
 * hand it to ProxySettingsService.
 */
package org.jalrenor.access.server.rest.resource.ui.proxy;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;

import org.jalrenor.access.rest.proxy.ProxyBasicInfoRestModel;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.ProxySetting;
import org.jalrenor.access.server.rest.resource.proxy.ProxyRestMapper;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.proxy.ProxySettingsService;
import org.springframework.stereotype.Component;

@Component
@Path("/ui/proxies")
public class UiProxyResource {

    private final AuthorizationService authorizationService;
    private final ProxySettingsService proxySettingsService;
    private final ProxyRestMapper mapper;

    public UiProxyResource(AuthorizationService authorizationService,
                           ProxySettingsService proxySettingsService,
                           ProxyRestMapper mapper) {
        this.authorizationService = authorizationService;
        this.proxySettingsService = proxySettingsService;
        this.mapper = mapper;
    }

    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response createProxy(UiProxyRestModel model) {
        // Authorization is checked before the body, so an unauthorised request with no payload
        // fails on rights, not with BadRequestException.
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        if (model == null) {
            throw new BadRequestException("Proxy payload is required");
        }

        // toEntity normalises and validates the services list and ignores shouldUpdateRemotes from
        // the request.
        ProxySetting setting = mapper.toEntity(model);
        proxySettingsService.create(setting);
        return Response.status(Response.Status.CREATED).build();
    }


    @PUT
    @Path("{id: [^/]+}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response updateProxy(UiProxyRestModel model,
                                @PathParam("id") String proxyKey) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        if (model == null) {
            throw new BadRequestException("Proxy payload is required");
        }
        // The path key names the proxy to update, while the key inside the body is mapped too;
        // both are passed to update as given.
        proxySettingsService.update(proxyKey, mapper.toEntity(model));
        return Response.ok().build();
    }

    @GET
    @Produces(APPLICATION_JSON)
    public Response getProxies() {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        // Each returned model has shouldUpdateRemotes set to true by the mapper.
        return Response.ok(mapper.toUiRestModels(proxySettingsService.getAllProxies(true))).build();
    }

    /**
     * Single-segment template; JAX-RS matches the literal GET paths proxyKeys and
     * getNonAdminProxies ahead of it, so they are not treated as keys.
     */
    @GET
    @Path("{id: [^/]+}")
    @Produces(APPLICATION_JSON)
    public Response getProxy(@PathParam("id") String proxyKey) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        ProxySetting setting = proxySettingsService.getProxySetting(proxyKey, true);
        if (setting == null) {
            throw new NotFoundException("Proxy configuration not found for key: " + proxyKey);
        }
        return Response.ok(mapper.toUiRestModel(setting)).build();
    }

    @POST
    @Path("deleteProxies")
    @Consumes(APPLICATION_JSON)
    public Response deleteProxies(UiDeleteProxiesRestModel model) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        // A null body or null key list is replaced by an empty list, so delete never sees null.
        List<String> proxyKeys = model != null && model.proxyKeys() != null ? model.proxyKeys() : Collections.emptyList();
        proxySettingsService.delete(proxyKeys);
        return Response.noContent().build();
    }

    @GET
    @Path("proxyKeys")
    @Produces(APPLICATION_JSON)
    public Response getProxyKeys() {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        return Response.ok(proxySettingsService.getProxyKeys()).build();
    }

    @GET
    @Path("getNonAdminProxies")
    @Produces(APPLICATION_JSON)
    public Response getNonAdminProxies() {
        // Any authenticated caller may list proxies here, but only the key and platform-default
        // flag are returned.
        authorizationService.assertAuthenticated();
        List<ProxyBasicInfoRestModel> proxyBasicInfoResponse = mapper.toBasicInfos(proxySettingsService.getAllProxies(false));
        return Response.ok(proxyBasicInfoResponse).build();
    }
}
