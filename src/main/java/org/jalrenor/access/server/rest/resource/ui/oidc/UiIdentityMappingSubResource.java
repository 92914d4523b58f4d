/*
 * JAX-RS sub-resource that serves a provider's identity mappings to the UI, with provider_name
 * taken from the enclosing path. On writes, the UI model is turned into an entity through
 * UiOIDCRestMapper before OIDCService is called. On every call that returns data, the resulting
 * IdentityMapping or list is mapped back into the UI response form. Create, update and delete
 * declare their own Entitled subscription type on top of the class-level one. Listing declares its
 * own project-key-based authorization.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.filter.Entitled;
import org.jalrenor.access.server.rest.resource.oidc.AuthorizedProjectMapping;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.utils.NameValidator;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Entitled(subscriptionType = SubscriptionType.NONE)
@Authorized(AuthorizationType.IMPERSONATION_ANY_PROJECT_ADMIN)
public class UiIdentityMappingSubResource {

    private final OIDCService oidcService;
    private final UiOIDCRestMapper mapper;

    public UiIdentityMappingSubResource(OIDCService oidcService, UiOIDCRestMapper mapper) {
        this.oidcService = oidcService;
        this.mapper = mapper;
    }

    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    public Response createIdentityMapping(@PathParam("provider_name") String providerName,
                                          @NotNull @Valid UiIdentityMappingRestModel mappingRestModel) {
        // Bean validation has already run through @Valid, but the name is checked only on create;
        // any message from NameValidator aborts the request before the service stores anything.
        NameValidator.validate(mappingRestModel.name()).ifPresent(
                errorMsg -> {
                    throw new IllegalArgumentException(errorMsg);
                });
        IdentityMapping createdMapping = oidcService.createIdentityMapping(providerName, mapper.toEntity(mappingRestModel));
        return Response.ok(mapper.toUiResponseRestModel(createdMapping)).build();
    }

    @PUT
    @Path("{mapping_name}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    public Response updateIdentityMapping(@PathParam("provider_name") String providerName,
                                          @PathParam("mapping_name") String mappingName,
                                          @NotNull @Valid UiIdentityMappingRestModel mappingRestModel) {
        // A blank body name is accepted and the path name is used. Otherwise the names must match
        // ignoring case, so path "Dev" with body "dev" passes, while path "dev" with body "prod"
        // is rejected before the service is called.
        if (StringUtils.isNotBlank(mappingRestModel.name()) && !mappingName.equalsIgnoreCase(mappingRestModel.name())) {
            throw new IllegalArgumentException(
                    "Identity mapping name mismatch, requested mapping name doesn't match the body mapping name");
        }
        IdentityMapping updatedMapping = oidcService.updateIdentityMapping(providerName, mappingName, mapper.toEntity(mappingRestModel));
        return Response.ok(mapper.toUiResponseRestModel(updatedMapping)).build();
    }

    @GET
    @Path("{mapping_name}")
    @Produces(APPLICATION_JSON)
    @AuthorizedProjectMapping
    public UiIdentityMappingResponseRestModel getOpenIdIdentityMapping(@PathParam("provider_name") String providerName,
                                                                       @PathParam("mapping_name") String name) {
        IdentityMapping identityMapping = oidcService.getIdentityMappingByName(providerName, name);
        return mapper.toUiResponseRestModel(identityMapping);
    }

    /**
     * Authorization here reads the project key from the project_key query parameter, the same
     * value that chooses which mappings are returned below.
     */
    @GET
    @Produces(APPLICATION_JSON)
    @Authorized(value = AuthorizationType.IMPERSONATION_PROJECT_ADMIN,
                projectKeyQueryParam = "project_key",
                allowDefaultForProjectAdmin = true)
    public Response getAllIdentityMappings(@PathParam("provider_name") String providerName,
                                           @QueryParam("project_key") String projectKey) {
        List<IdentityMapping> identityMappings = getRelevantIdentityMappings(providerName, projectKey);
        // The media type is given with an explicit UTF-8 charset rather than the bare
        // APPLICATION_JSON constant used by the other methods.
        return Response.ok(mapper.toUiResponseRestModel(identityMappings), "application/json; charset=UTF-8").build();
    }

    /**
     * Chooses the query by project key: blank (null, empty or whitespace) returns every mapping of
     * the provider, "default" returns the global ones, and "all_projects" returns the
     * project-scoped ones. Anything else returns that one project's mappings. The reserved words
     * are matched case-sensitively, so "Default" is treated as an ordinary project key.
     */
    private List<IdentityMapping> getRelevantIdentityMappings(String providerName, String projectKey) {
        if (StringUtils.isBlank(projectKey)) {
            return oidcService.getAllIdentityMappings(providerName);
        }
        if ("default".equals(projectKey)) {
            return oidcService.getAllGlobalIdentityMappings(providerName);
        }
        if ("all_projects".equals(projectKey)) {
            return oidcService.getAllProjectsIdentityMappings(providerName);
        }
        return oidcService.getProjectIdentityMappings(providerName, projectKey);
    }


    @DELETE
    @Path("{mapping_name}")
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    public Response deleteIdentityMapping(@PathParam("provider_name") String providerName,
                                          @PathParam("mapping_name") String name) {
        log.debug("delete OIDC identity mapping request. name: {}", name);
        oidcService.deleteIdentityMapping(providerName, name);
        // A successful delete answers 204 with no body; an exception from the service propagates
        // and no response is built here.
        return Response.noContent().build();
    }

}
