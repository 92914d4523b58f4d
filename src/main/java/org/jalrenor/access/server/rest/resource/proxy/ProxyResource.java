/*
 * Exposes admin operations on proxy settings under /v1/proxies. Each handler checks the caller's
 * rights first, converts JSON models through ProxyRestMapper, and hands storage and lookup to
 * ProxySettingsService. Create and update pass the payload through the mapper, whose service-type
 * validation can throw before anything is saved. Every endpoint except getNonAdminProxies requires
 * an admin; that one needs only an authenticated caller and returns a reduced view.
 */
package org.jalrenor.access.server.rest.resource.proxy;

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

import org.jalrenor.access.rest.proxy.DeleteProxiesRestModel;
import org.jalrenor.access.rest.proxy.ProxyRestModel;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.ProxySetting;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.proxy.ProxySettingsService;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/proxies")
public class ProxyResource {

    private final AuthorizationService authorizationService;
    private final ProxySettingsService proxySettingsService;
    private final ProxyRestMapper mapper;

    public ProxyResource(AuthorizationService authorizationService,
                         ProxySettingsService proxySettingsService,
                         ProxyRestMapper mapper) {
        this.authorizationService = authorizationService;
        this.proxySettingsService = proxySettingsService;
        this.mapper = mapper;
    }

    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response createProxy(ProxyRestModel model) {
        // The admin check runs before the null-payload check, so a non-admin caller is rejected
        // for rights even when the body is missing.
        authorizationService.assertAdmin();
        if (model == null) {
            throw new BadRequestException("Proxy payload is required");
        }
        // Mapping trims, de-duplicates and validates the comma-separated services field, so an
        // unknown service type fails here with IllegalArgumentException before create is called.
        ProxySetting setting = mapper.toEntity(model);
        proxySettingsService.create(setting);
        return Response.status(Response.Status.CREATED).build();
    }

    @PUT
    @Path("{id: [^/]+}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response updateProxy(ProxyRestModel model,
                                @PathParam("id") String proxyKey) {
        authorizationService.assertAdmin();
        if (model == null) {
            throw new BadRequestException("Proxy payload is required");
        }
        proxySettingsService.update(proxyKey, mapper.toEntity(model));
        return Response.ok().build();
    }

    @GET
    @Produces(APPLICATION_JSON)
    public Response getProxies() {
        authorizationService.assertAdmin();
        return Response.ok(mapper.toRestModels(proxySettingsService.getAllProxies(true))).build();
    }

    /**
     * Matches one path segment; under JAX-RS matching, the literal GET paths proxyKeys and
     * getNonAdminProxies win over this template, so those names never reach getProxy.
     */
    @GET
    @Path("{id: [^/]+}")
    @Produces(APPLICATION_JSON)
    public Response getProxy(@PathParam("id") String proxyKey) {
        authorizationService.assertAdmin();
        ProxySetting setting = proxySettingsService.getProxySetting(proxyKey, true);
        if (setting == null) {
            throw new NotFoundException("Proxy configuration not found for key: " + proxyKey);
        }
        return Response.ok(mapper.toRestModel(setting)).build();
    }

    @POST
    @Path("deleteProxies")
    @Consumes(APPLICATION_JSON)
    public Response deleteProxies(DeleteProxiesRestModel model) {
        authorizationService.assertAdmin();
        // A missing body or missing key list becomes an empty list, so delete always receives a
        // non-null list.
        List<String> proxyKeys = model != null && model.proxyKeys() != null ? model.proxyKeys() : Collections.emptyList();
        proxySettingsService.delete(proxyKeys);
        return Response.noContent().build();
    }

    @GET
    @Path("proxyKeys")
    @Produces(APPLICATION_JSON)
    public Response getProxyKeys() {
        authorizationService.assertAdmin();
        return Response.ok(proxySettingsService.getProxyKeys()).build();
    }

    @GET
    @Path("getNonAdminProxies")
    @Produces(APPLICATION_JSON)
    public Response getNonAdminProxies() {
        // Only authentication is checked here, and toBasicInfos keeps just each proxy's key and
        // platform-default flag, leaving out host, credentials and the other fields.
        authorizationService.assertAuthenticated();
        return Response.ok(mapper.toBasicInfos(proxySettingsService.getAllProxies(false))).build();
    }
}
