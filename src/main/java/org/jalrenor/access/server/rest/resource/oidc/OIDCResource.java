/*
 * Exposes a REST endpoint set that manages OIDC provider settings and exchanges external OIDC
 * tokens for signed access tokens. Each handler turns the JSON body into a domain object through
 * OIDCRestMapper, hands it to OIDCService or OIDCTokenService, and maps the result back to a REST
 * model. Create, update and delete need an admin and a higher subscription tier. Reads are open to
 * any project admin. Identity mappings under a provider are served by a separate sub-resource
 * reached through a locator method.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.filter.Entitled;
import org.jalrenor.access.server.rest.filter.LoadWorkerContext;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.oidc.OIDCTokenService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Component;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.Response.ok;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * The class-level entitlement of NONE applies to every handler that does not declare its own.
 * Create, update and delete override it with ENTERPRISE_XRAY_TEAM, while reads and token exchange
 * keep NONE.
 */
@Slf4j
@Component
@Path("/v1/oidc")
@Entitled(subscriptionType = SubscriptionType.NONE)
public class OIDCResource {

    public static final String OIDC_PATH = "/v1/oidc";

    /**
     * The same injected instance is returned from every call to the identity-mapping locator at
     * the bottom of the class.
     */
    private final IdentityMappingSubResource identityMappingSubResource;
    private final OIDCService oidcService;
    private final OIDCTokenService oidcTokenService;
    private final OIDCRestMapper mapper;

    public OIDCResource(IdentityMappingSubResource identityMappingSubResource, OIDCService oidcService,
                        OIDCTokenService oidcTokenService, OIDCRestMapper mapper) {
        this.identityMappingSubResource = identityMappingSubResource;
        this.oidcService = oidcService;
        this.oidcTokenService = oidcTokenService;
        this.mapper = mapper;
    }


    /**
     * The mapper applies defaults while converting, such as a provider type of "generic", before
     * the service persists the config. The stored result is echoed back.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    @Authorized(AuthorizationType.ADMIN)
    public Response createOpenIdSetting(@NotNull @Valid OIDCConfigRestModel oidcSetting) {
        OIDCConfig oidcConfiguration = oidcService.createOIDCConfig(mapper.toEntity(oidcSetting));
        return ok(mapper.toRestModel(oidcConfiguration)).build();
    }

    @PUT
    @Path("{name}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    @Authorized(AuthorizationType.ADMIN)
    public Response updateOpenIdSetting(@PathParam("name") String providerName,
                                        @NotNull @Valid OIDCConfigRestModel oidcSetting) {

        // A blank or missing body name is accepted and the path name wins. A present one must
        // match the path name ignoring case. For example, path "GitHub" with body "github" passes,
        // but body "gitlab" is rejected.
        if (isNotBlank(oidcSetting.name()) && !providerName.equalsIgnoreCase(oidcSetting.name())) {
            throw new IllegalArgumentException(
                    "OIDC config name mismatch, requested config name doesn't match the body config name");
        }

        // The config is identified by the path name rather than the body name, which may be blank.
        OIDCConfig oidcConfiguration = oidcService.updateOIDCConfig(providerName, mapper.toEntity(oidcSetting));
        return ok(mapper.toRestModel(oidcConfiguration)).build();
    }

    @GET
    @Path("{name}")
    @Produces(APPLICATION_JSON)
    @Authorized(AuthorizationType.ANY_PROJECT_ADMIN)
    public OIDCConfigRestModel getOpenIdSettingByName(@PathParam("name") String name) {
        // An unknown name becomes a JAX-RS NotFoundException, which the runtime answers with 404.
        OIDCConfig oidcConfig = oidcService.getOIDCConfig(name).orElseThrow(() -> new NotFoundException(
                "OIDC setting not found. setting name is: " + name));

        return mapper.toRestModel(oidcConfig);
    }

    @GET
    @Produces(APPLICATION_JSON)
    @Authorized(AuthorizationType.ANY_PROJECT_ADMIN)
    public Response getAllOpenIdSettings() {
        Collection<OIDCConfig> oidcConfigs = oidcService.getAllOIDCConfigurations();
        // Every stored config is mapped to its REST model in stream order. The content type with
        // an explicit UTF-8 charset is set on the response itself.
        return ok(oidcConfigs.stream().map(mapper::toRestModel).toList(), "application/json; charset=UTF-8").build();
    }

    @DELETE
    @Path("{name}")
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    @Authorized(AuthorizationType.ADMIN)
    public Response deleteOpenIdSetting(@PathParam("name") String name) {
        // The handler returns 204 with no body once deleteOIDCConfig returns, so any not-found
        // handling rests with the service.
        log.debug("delete OIDC setting request. name: {}", name);
        oidcService.deleteOIDCConfig(name);
        return Response.noContent().build();
    }

    @POST
    @Path("token")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    @LoadWorkerContext
    public Response tokenExchange(
            @Valid @NotNull OIDCTokenExchangeRequest request) {
        CreatedSignedToken token = oidcTokenService.tokenExchange(mapper.toEntity(request));
        return ok(mapper.toRestModel(token)).build();
    }

    /**
     * This is a sub-resource locator: with no HTTP method annotation, JAX-RS matches the rest of
     * the path on the returned object, and {provider_name} stays available to it as a path
     * parameter.
     */
    @Path("{provider_name}/identity_mappings")
    public IdentityMappingSubResource identityMappingSubResource() {
        return identityMappingSubResource;
    }
}
