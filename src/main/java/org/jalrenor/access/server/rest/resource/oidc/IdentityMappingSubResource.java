/*
 * Serves create, read, update, delete and list operations for OIDC identity mappings, each scoped
 * by the provider_name path parameter. Request bodies are bean-validated as
 * IdentityMappingRestModel and converted with OIDCRestMapper.toEntity. They are then passed to
 * OIDCService, and its results are mapped back into response models that also carry the project
 * key. The class is annotated ANY_PROJECT_ADMIN with a NONE subscription type; the write
 * operations override this with ENTERPRISE_XRAY_TEAM, and the list endpoint replaces the
 * authorization with a project-admin check on its project_key query parameter.
 */
package org.jalrenor.access.server.rest.resource.oidc;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.filter.Entitled;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.utils.NameValidator;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Component;

/**
 * OIDC Identity Mapping sub-resource.
 */
@Component
@Entitled(subscriptionType = SubscriptionType.NONE)
@Authorized(AuthorizationType.ANY_PROJECT_ADMIN)
@Slf4j
public class IdentityMappingSubResource {

    private final OIDCService oidcService;
    private final OIDCRestMapper mapper;

    public IdentityMappingSubResource(OIDCService oidcService, OIDCRestMapper mapper) {
        this.oidcService = oidcService;
        this.mapper = mapper;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ MediaType.APPLICATION_JSON })
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    public Response createIdentityMapping(@PathParam("provider_name") String providerName,
                                          @Valid @NotNull IdentityMappingRestModel mappingRestModel) {
        // NameValidator returns an error message when the name is not acceptable; any such message
        // is thrown as IllegalArgumentException before the service is called.
        NameValidator.validate(mappingRestModel.name()).ifPresent(errorMsg -> { throw new IllegalArgumentException(errorMsg); });
        IdentityMapping createdMapping = oidcService.createIdentityMapping(providerName,
                mapper.toEntity(mappingRestModel));
        return Response.ok(mapper.toResponseRestModel(createdMapping)).build();
    }

    @PUT
    @Path("{mapping_name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ MediaType.APPLICATION_JSON })
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    public Response updateIdentityMapping(@PathParam("provider_name") String providerName,
                                          @PathParam("mapping_name") String mappingName,
                                          @Valid @NotNull IdentityMappingRestModel mappingRestModel) {
        // The body name is optional. When it is blank the path name is used; when it is present it
        // must match the path name ignoring case. For example, a path of "Dev" with a body of
        // "dev" passes, but a body of "prod" is rejected.
        if (StringUtils.isNotBlank(mappingRestModel.name())
                && !mappingName.equalsIgnoreCase(mappingRestModel.name())) {
            throw new IllegalArgumentException(
                    "Identity mapping name mismatch, requested mapping name doesn't match the body mapping name");
        }
        IdentityMapping updatedMapping = oidcService.updateIdentityMapping(providerName, mappingName,
                mapper.toEntity(mappingRestModel));
        return Response.ok(mapper.toResponseRestModel(updatedMapping)).build();
    }

    @GET
    @Path("{mapping_name}")
    @Produces(MediaType.APPLICATION_JSON)
    @AuthorizedProjectMapping
    public IdentityMappingResponseRestModel getOpenIdIdentityMapping(@PathParam("provider_name") String providerName,
                                                                     @PathParam("mapping_name") String name) {
        IdentityMapping oidcSetting = oidcService.getIdentityMappingByName(providerName, name);
        return mapper.toResponseRestModel(oidcSetting);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyQueryParam = "project_key", allowDefaultForProjectAdmin = true)
    public Response getAllIdentityMappings(@PathParam("provider_name") String providerName,
                                           @QueryParam("project_key") String projectKey) {
        // The project_key query parameter serves both purposes: it selects the project in the
        // @Authorized check above, and it filters the results below.
        List<IdentityMapping> oidcSettings = getRelevantIdentityMappings(providerName, projectKey);
        return Response.ok(mapper.toResponseRestModel(oidcSettings), MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    /**
     * Returns all relevant identity mapping models for the requested {@code projectKey} if defined,
     * otherwise returns all stored identity mappings.
     */
    private List<IdentityMapping> getRelevantIdentityMappings(final String providerName, final String projectKey) {
        // A null, empty or whitespace project key returns the provider's full set of mappings; any
        // other value limits the result to that project's mappings.
        if (StringUtils.isBlank(projectKey)) {
            return oidcService.getAllIdentityMappings(providerName);
        }
        return oidcService.getProjectIdentityMappings(providerName, projectKey);
    }

    @DELETE
    @Path("{mapping_name}")
    @Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
    public Response deleteIdentityMapping(@PathParam("provider_name") String providerName,
                                          @PathParam("mapping_name") String name) {
        // Answers 204 once deleteIdentityMapping returns; any exception thrown by the service
        // propagates out of this method.
        log.debug("delete OIDC identity mapping request. name: {}", name);
        oidcService.deleteIdentityMapping(providerName, name);
        return Response.noContent().build();
    }

}
