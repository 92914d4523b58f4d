/*
 * Serves the admin UI's OIDC provider endpoints under /ui/oidc: create, update, read, list and
 * delete provider configurations, plus provider templates and the claims a provider advertises.
 * Each handler converts the JSON body to an OIDCConfig through the mapper, hands it to
 * OIDCService, and maps the result back to a REST or UI model. Read handlers pass the caller's
 * project_key into the mapper, which uses it to set the permission flags and mapping counts shown
 * in the UI. Requests under a provider's identity_mappings path go to a separate sub-resource. The
 * class-level annotations apply to every handler; individual handlers add their own entitlement or
 * authorization annotations.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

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
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.filter.Entitled;
import org.jalrenor.access.server.rest.resource.oidc.OIDCConfigRestModel;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/ui/oidc")
@Entitled(subscriptionType = SubscriptionType.NONE)
@Authorized(AuthorizationType.IMPERSONATION_ADMIN)
public class UiOIDCResource {

    private static final Logger log = LoggerFactory.getLogger(UiOIDCResource.class);

    /**
     * A single injected sub-resource instance, returned unchanged for every identity_mappings
     * request.
     */
    private final UiIdentityMappingSubResource uiIdentityMappingSubResource;
    private final UiOIDCRestMapper mapper;
    private final OIDCService oidcService;

    public UiOIDCResource(UiIdentityMappingSubResource uiIdentityMappingSubResource, UiOIDCRestMapper mapper,
                          OIDCService oidcService) {
        this.uiIdentityMappingSubResource = uiIdentityMappingSubResource;
        this.mapper = mapper;
        this.oidcService = oidcService;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    public Response createOIDCConfig(@Valid OIDCConfigRestModel oidcConfigRestModel) {
        // The mapper sets strictConfiguration from the provider type and the permissive flag
        // before the service stores the entity. The response is built from the stored config the
        // service returns, not from the request body.
        OIDCConfig createConfig = oidcService.createOIDCConfig(mapper.toEntity(oidcConfigRestModel));
        return Response.ok(mapper.toRestModel(createConfig)).build();
    }

    @PUT
    @Path("{provider_name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    public Response updateOIDCConfig(@PathParam("provider_name") String providerName, @Valid OIDCConfigRestModel oidcConfigRestModel) {
        // A blank body name is accepted, and the path name is then used for the update. A
        // non-blank body name must match the path name, ignoring case: path "Okta" with body
        // "okta" passes, while body "Azure" throws.
        if (StringUtils.isNotBlank(oidcConfigRestModel.name())
                && !providerName.equalsIgnoreCase(oidcConfigRestModel.name())) {
            throw new IllegalArgumentException("OIDC config name mismatch, requested config name doesn't match the body config name");
        }
        OIDCConfig createConfig = oidcService.updateOIDCConfig(providerName, mapper.toEntity(oidcConfigRestModel));
        return Response.ok(mapper.toRestModel(createConfig)).build();
    }

    @GET
    @Path("{provider_name}")
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ANY_PROJECT_ADMIN)
    public UiOIDCConfigRestModel getOIDCSetting(@PathParam("provider_name") String providerName, @QueryParam("project_key") String projectKey) {
        // An unknown provider name becomes a 404 instead of an empty body.
        OIDCConfig oidcConfig = oidcService.getOIDCConfig(providerName)
                .orElseThrow(() -> new NotFoundException("OIDC setting not found. name: " + providerName));
        // The projectKey is used only for the decorator's readOnly and canWriteMappings flags. It
        // does not filter the config.
        return mapper.toResponseRestModel(oidcConfig, projectKey);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ANY_PROJECT_ADMIN)
    public Response getAllOIDCSettings(@QueryParam("project_key") String projectKey) {
        List<OIDCConfig> oidcConfigs = oidcService.getAllOIDCConfigurations();
        // The OIDCService is passed as mapping context so each config gets a mapping count for
        // projectKey. That is one countMappings call per config. The charset is set explicitly on
        // the JSON response.
        return Response.ok(oidcConfigs.stream()
                                .map(config -> mapper.toUiRestModel(config, oidcService, projectKey))
                                .toList(), "application/json; charset=UTF-8")
                .build();
    }

    @GET
    @Path("templates")
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ANY_PROJECT_ADMIN)
    public Response getOidcTemplates() {
        // Returns the service's static OIDC_TEMPLATES list, with no repository lookup and no
        // request input.
        return Response.ok(mapper.toRestModels(OIDCService.OIDC_TEMPLATES), "application/json; charset=UTF-8")
                .build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.ANY_PROJECT_ADMIN)
    @Path("{provider_name}/claims")
    public Response getSupportedClaims(@PathParam("provider_name") String providerName) {
        // The provider's discovery document is reduced to a ClaimsSupportedRestModel. This handler
        // uses the non-impersonation ANY_PROJECT_ADMIN authorization, unlike the other read
        // handlers.
        return Response.ok(mapper.toRestModel(oidcService.getOpenIdConfiguration(providerName)), "application/json; charset=UTF-8")
                .build();
    }

    @DELETE
    @Path("{provider_name}")
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    public Response deleteOpenIdSetting(@PathParam("provider_name") String providerName) {
        log.debug("delete OIDC setting request. name: {}", providerName);
        oidcService.deleteOIDCConfig(providerName);
        // Returns 204 with an empty body once the service call completes.
        return Response.noContent().build();
    }

    /**
     * This sub-resource locator has no HTTP method annotation, so JAX-RS forwards the rest of the
     * path, with provider_name still resolvable, to the returned object.
     */
    @Path("{provider_name}/identity_mappings")
    public UiIdentityMappingSubResource identityMappingSubResource() {
        return uiIdentityMappingSubResource;
    }
}
