/*
 * JAX-RS resource for SCIM groups at /v1/scim/v2/Groups, supporting lookup by name, paged listing,
 * create, patch, full replace and delete. Write endpoints parse the raw body with a private
 * ObjectMapper and map it with ScimGroupResourceMapper. They then delegate to ScimService and
 * rebuild the reply by reloading the group and its users, so responses show stored state rather
 * than the request. JSON parse and write failures become ScimBadRequestException. Each endpoint
 * requires a read, write or delete identities scope through AllowedPermissionScope.
 */
package org.jalrenor.access.server.rest.resource.scim;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.google.common.collect.Sets;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.Set;

import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.rest.filter.AllowedPermissionScope;
import org.jalrenor.access.server.rest.resource.scim.models.ScimGroupResponseListModel;
import org.jalrenor.access.server.rest.resource.scim.utils.ScimUtils;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.scim.ScimService;
import org.jalrenor.access.server.service.scim.ScimUserMapper;
import org.jalrenor.access.server.service.scim.errors.ScimBadRequestException;
import org.jalrenor.access.server.service.scim.models.ScimGroupResponseModel;
import org.jalrenor.access.server.service.scim.models.ScimGroupsModel;
import org.jalrenor.access.server.service.scim.models.ScimModel;
import org.jalrenor.access.server.service.scim.models.ScimPatchModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/scim/v2/Groups")
public class ScimGroupsResource {

    private static final Logger log = LoggerFactory.getLogger(ScimGroupsResource.class);

    private final ScimService scimService;
    private final ScimGroupResourceMapper scimGroupMapper;
    private final ScimUserMapper scimUserMapper;
    /**
     * Built here rather than injected. It both reads request bodies and writes the pretty-printed
     * bodies of the create, patch and replace responses.
     */
    private final ObjectMapper objMapper;
    private final InternalConfigurationServicePool pool;

    public ScimGroupsResource(ScimService scimService, ScimGroupResourceMapper scimGroupMapper,
        ScimUserMapper scimUserMapper, InternalConfigurationServicePool pool) {
        this.scimService = scimService;
        this.scimGroupMapper = scimGroupMapper;
        this.scimUserMapper = scimUserMapper;

        // With DEFAULT_VIEW_INCLUSION off, properties without a view annotation are left out
        // whenever a view is active. The filter provider with failOnUnknownId false lets
        // filter-annotated models serialize without a registered filter instead of throwing.
        this.objMapper = new ObjectMapper()
            .configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false)
            // do not fail on unknown properties
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            // write dates in date-format rather than as timestamps
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .setFilterProvider(new SimpleFilterProvider().setFailOnUnknownId(false));
        this.pool = pool;
    }

    @GET
    @Path(value = "{groupName}")
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:r", elevate = true)
    public Response findGroupByName(
        @PathParam("groupName") String groupName,
        @QueryParam(value = "excludedAttributes") Set<String> excludedAttributes)
        throws JsonProcessingException {
        log.debug("findGroupByName request with name {}", groupName);

        // Two service calls, one for the group and one for its users, are merged by the mapper
        // into one SCIM model.
        final ScimGroupResponseModel responseModel = scimGroupMapper.toScimGroupModel(
            scimService.getGroup(groupName),
            scimService.getGroupUsers(groupName));
        // Named attributes are stripped before returning. The resulting entity is serialized by
        // the JAX-RS message body writer, not by objMapper.
        return Response.ok(ScimUtils.filterExcludedAttributes(responseModel, excludedAttributes)).build();

    }

    @POST
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:w", elevate = true)
    public Response createGroup(String body) {
        ScimGroupResponseModel groupModel;
        try {
            // Unknown properties in the body are ignored because of the mapper configuration, so
            // only malformed JSON or type mismatches reach the catch.
            groupModel = objMapper.readValue(body, ScimGroupResponseModel.class);
        } catch (JsonProcessingException e) {
            throw new ScimBadRequestException("Cannot parse JSON payload, please make sure your request is aligned with the SCIM API: https://docs.example/rest-api#scim",
                e.getCause());
        }
        log.debug("createGroup request with group name {}", groupModel.getDisplayName());
        log.trace("createGroup request: {}", body);
        // The spec is mapped before the service call because its name, taken from displayName, is
        // later used to reload the created group.
        GroupSpec mappedGroupSpec = scimGroupMapper.toGroupSpec(groupModel);
        // Incoming SCIM members are converted by scimUserMapper into the user form that
        // createGroup takes alongside the spec.
        scimService.createGroup(mappedGroupSpec, scimUserMapper.convert(groupModel.getMembers()));
        // The reply is rebuilt from the stored group, so its id is the stored name and not any id
        // the client sent.
        ScimGroupResponseModel groupModelResponse = alterGroupResponseModel(mappedGroupSpec);
        log.trace("createGroup response: {}", groupModelResponse);
        // The response is 201 Created, and the entity is an already pretty-printed JSON string.
        return Response.status(Response.Status.CREATED).entity(writeResponse(groupModelResponse)).build();
    }

    @GET
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:r", elevate = true)
    public Response findGroups(
        @QueryParam(value = "filter") String filter,
        @QueryParam(value = "excludedAttributes") Set<String> excludedAttributes,
        @QueryParam(value = "startIndex") int startIndex,
        @QueryParam(value = "count") @DefaultValue(value = "20") int count)
        throws JsonProcessingException {
        log.debug("findGroups request");
        try {
            // The service returns one page, convertToResponse turns it into a SCIM list, and then
            // excluded attributes are removed. A JsonProcessingException thrown while filtering is
            // reported as a bad request.
            return Response.ok(ScimUtils.filterExcludedAttributes(
                    convertToResponse(scimService.getGroupsByPagination(filter, startIndex, count)), excludedAttributes))
                .build();
        } catch (JsonProcessingException e) {
            throw new ScimBadRequestException("Cannot parse JSON payload, please make sure your request is aligned with the SCIM API: https://docs.example/rest-api#scim",
                e.getCause());
        }

    }

    @PATCH
    @Path(value = "{groupName}")
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:w", elevate = true)
    public Response patchGroupByName(final String body,
        @PathParam("groupName") String groupName) {
        ScimPatchModel patchModel;
        try {
            patchModel = objMapper.readValue(body, ScimPatchModel.class);
        } catch (JsonProcessingException e) {
            throw new ScimBadRequestException("Cannot parse JSON payload, please make sure your request is aligned with the SCIM API: https://docs.example/rest-api#scim",
                e.getCause());
        }
        log.debug("patchGroupByName request with groupName {}", groupName);
        log.trace("patchGroupByName request with groupName: {}, body: {}", groupName, body);
        // The service applies the patch operations and returns the resulting group, which drives
        // the response below.
        Group finalGroup = scimService.replaceGroupByPatch(groupName, patchModel);
        // The configuration is read on each request. When noContentOnGroupUpdate is true the reply
        // is 204 with no body; otherwise it is 200 with the full group.
        if (pool.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getScim().getNoContentOnGroupUpdate()) {
            return Response.noContent().build();
        }
        // Members are looked up by the name of the group the service returned, not by the path
        // parameter.
        return Response.ok(writeResponse(scimGroupMapper.toScimGroupModel(
            finalGroup, scimService.getGroupUsers(finalGroup.getName()))))
            .build();
    }

    @PUT
    @Path(value = "{groupName}")
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:w", elevate = true)
    public Response editGroupByName(final String body,
        @PathParam("groupName") String groupName) {
        ScimGroupResponseModel groupModel;
        try {
            groupModel = objMapper.readValue(body, ScimGroupResponseModel.class);
        } catch (JsonProcessingException e) {
            throw new ScimBadRequestException("Cannot parse JSON payload, please make sure your request is aligned with the SCIM API: https://docs.example/rest-api#scim",
                e.getCause());
        }
        log.debug("editGroupByName request with groupName {}", groupName);
        log.trace("editGroupByName request with groupName: {}, body: {}", groupName, body);
        // The whole group is replaced from the parsed model. The response then reloads both the
        // group and its users by the path groupName.
        scimService.replaceGroup(groupName, groupModel);
        return Response.ok(writeResponse(scimGroupMapper.toScimGroupModel(
            scimService.getGroup(groupName), scimService.getGroupUsers(groupName))))
            .build();

    }

    @DELETE
    @Path("{groupname}")
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:d", elevate = true)
    public Response deleteGroup(@PathParam("groupname") String groupName) {
        log.debug("deleteGroup request with groupName {}", groupName);
        scimService.deleteGroup(groupName);
        // A successful delete always answers 204 with no body.
        return Response.noContent().build();
    }

    /**
     * Each group on the page triggers its own getGroupUsers call. For example, a page of 3 groups
     * costs one paging call plus 3 member lookups.
     */
    private ScimModel convertToResponse(final ScimGroupsModel scimGroupsModel) {
        final ScimGroupResponseListModel.ScimGroupResponseListModelBuilder listModelBuilder =
            ScimGroupResponseListModel.groupResponseBuilder();
        // A linked set keeps the groups in the order the service returned them.
        final HashSet<ScimGroupResponseModel> scimGroupModels = Sets.newLinkedHashSet();
        scimGroupsModel.getGroups()
            .forEach(group -> scimGroupModels.add(
                scimGroupMapper.toScimGroupModel(group, scimService.getGroupUsers(group.getName()))));
        // Paging metadata is copied unchanged from the service result and not recomputed from the
        // number of groups converted.
        listModelBuilder.totalResults(scimGroupsModel.getTotalResults());
        listModelBuilder.startIndex(scimGroupsModel.getStartIndex());
        listModelBuilder.itemsPerPage(scimGroupsModel.getItemsPerPage());
        listModelBuilder.resources(scimGroupModels);
        return listModelBuilder.build();
    }

    /**
     * Reloads the group and its users by the spec's name, which is the SCIM displayName from the
     * create request.
     */
    private ScimGroupResponseModel alterGroupResponseModel(final GroupSpec mappedGroupSpec) {
        return scimGroupMapper.toScimGroupModel(
            scimService.getGroup(mappedGroupSpec.getName()), scimService.getGroupUsers(mappedGroupSpec.getName()));
    }

    /**
     * Pretty-prints the model with objMapper. A serialization failure is reported with the same
     * bad-request exception as a parse failure.
     */
    private String writeResponse(final ScimGroupResponseModel group) {
        try {
            return objMapper.writerWithDefaultPrettyPrinter().writeValueAsString(group);
        } catch (JsonProcessingException e) {
            throw new ScimBadRequestException("Cannot parse JSON payload, please make sure your request is aligned with the SCIM API: https://docs.example/rest-api#scim",
                e.getCause());
        }
    }

}
