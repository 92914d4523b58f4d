/*
 * Exposes SCIM v2 Users endpoints under a JAX-RS path: fetch one, paged list, create, full
 * replace, patch and delete, each guarded by a permission scope. Request bodies arrive as strings
 * and are parsed with a private, lenient ObjectMapper. The same mapper pretty-prints the responses
 * for create, replace and patch. PUT and PATCH share one path: ScimUserConverter builds a
 * ScimUpdateUserRequest, the stored user becomes an UpdateUserRequest, the SCIM changes are
 * overlaid on it, and the result goes to scimService.replace. Parse failures become
 * ScimBadRequestException, and serialization failures become ScimGeneralException.
 */
package org.jalrenor.access.server.rest.resource.scim;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;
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
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.rest.user.UpdateUserRequest;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.rest.filter.AllowedPermissionScope;
import org.jalrenor.access.server.rest.resource.scim.models.ScimUserResponseListModel;
import org.jalrenor.access.server.rest.resource.scim.utils.ScimUtils;
import org.jalrenor.access.server.rest.resource.user.UserConverter;
import org.jalrenor.access.server.service.scim.ScimService;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;
import org.jalrenor.access.server.service.scim.ScimUserMapper;
import org.jalrenor.access.server.service.scim.errors.ScimBadRequestException;
import org.jalrenor.access.server.service.scim.errors.ScimGeneralException;
import org.jalrenor.access.server.service.scim.models.ScimModel;
import org.jalrenor.access.server.service.scim.models.ScimPatchModel;
import org.jalrenor.access.server.service.scim.models.ScimUserCreateModel;
import org.jalrenor.access.server.service.scim.models.ScimUsersModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/scim/v2/Users")
public class ScimUsersResource {

    private static final Logger log = LoggerFactory.getLogger(ScimUsersResource.class);
    private final ScimUserMapper scimUserMapper;
    private final ScimUserConverter scimUserConverter;
    private final UserConverter userConverter;
    private final ScimService scimService;
    private final ObjectMapper objMapper;

    @Autowired
    public ScimUsersResource(ScimUserMapper scimUserMapper, UserConverter userConverter, ScimService scimService, ScimUserConverter scimUserConverter) {
        this.scimUserMapper = scimUserMapper;
        this.userConverter = userConverter;
        this.scimService = scimService;
        this.scimUserConverter = scimUserConverter;
        // The mapper is built here, not shared. Unknown JSON properties are ignored, dates are
        // written as text rather than timestamps, and unregistered filter ids do not fail. When a
        // view is active, properties without a view annotation are left out.
        objMapper = new ObjectMapper()
                .configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
                .setFilterProvider(new SimpleFilterProvider().setFailOnUnknownId(false));
    }

    /**
     * Loads the user, maps it to the SCIM model and then strips the excluded attributes. A
     * JsonProcessingException from the filtering propagates unwrapped here, unlike in findUsers.
     */
    @GET
    @Path("{username}")
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:r", elevate = true)
    public Response findUserByUsername(@PathParam("username") String username,
                                       @QueryParam("excludedAttributes") Set<String> excludedAttributes) throws JsonProcessingException {
        log.debug("findUserByUsername request with username {}", username);

        return Response.ok(ScimUtils.filterExcludedAttributes(scimUserMapper.toScimUserModel(scimService.getUser(username)), excludedAttributes)).build();
    }

    /**
     * A missing startIndex arrives as 0, since the int has no default, and a missing count becomes
     * 20. Both are passed to the service unchanged.
     */
    @GET
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:r", elevate = true)
    public Response findUsers(@QueryParam("filter") String filter,
                              @QueryParam("excludedAttributes") Set<String> excludedAttributes,
                              @QueryParam("startIndex") int startIndex,
                              @QueryParam("count") @DefaultValue("20") int count) {
        log.debug("findUsers request");

        try {
            return Response.ok(ScimUtils.filterExcludedAttributes(convertToResponse(
                            scimService.getUsersByPagination(filter, startIndex, count)),
                            excludedAttributes))
                    .build();
        } catch (JsonProcessingException e) {
            // A failure while filtering attributes is reported as a bad request that carries the
            // exception's cause.
            throw new ScimBadRequestException("Cannot parse JSON payload, please make sure your request is aligned with Example Corp SCIM API: https://docs.example/scim-api",
                    e.getCause());
        }
    }

    @POST
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:w", elevate = true)
    public Response createUser(String body) {
        ScimUserCreateModel userModel;
        try {
            userModel = objMapper.readValue(body, ScimUserCreateModel.class);
        } catch (JsonProcessingException e) {
            throw new ScimBadRequestException("Cannot parse JSON payload, please make sure your request is aligned with Example Corp SCIM API: https://docs.example/scim-api",
                    e.getCause());
        }
        log.debug("createUser request with username {}", userModel.getUserName());
        // The guard keeps the newline replacement from running unless trace is on. Flattening the
        // newlines keeps the body on one log line.
        if (log.isTraceEnabled()) {
            log.trace("createUser request: {}", body.replace('\n', ' '));
        }
        // The response is built from the model the service returns, not from the parsed input, and
        // is sent with 201 Created.
        userModel = scimService.createUser(userModel);
        return Response.status(Response.Status.CREATED).entity(writeResponse(userModel)).build();
    }

    @PUT
    @Path("{username}")
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:w", elevate = true)
    public Response editUserByUsername(String body, @PathParam("username") String username) {
        ScimUserCreateModel userModel;
        try {
            userModel = objMapper.readValue(body, ScimUserCreateModel.class);
        } catch (JsonProcessingException e) {
            throw new ScimBadRequestException("Cannot parse JSON payload, please make sure your request is aligned with Example Corp SCIM API: https://docs.example/scim-api",
                    e.getCause());
        }
        log.debug("editUserByUsername request with username {}", username);
        log.trace("editUserByUsername request: {}", body);
        // The stored user is loaded once for the converter and again as the base of the update
        // request that the changes are overlaid on.
        ScimUpdateUserRequest scimUpdateUserRequest = scimUserConverter.createUserUpdateRequest(username, userModel, scimService.getUser(username));
        UpdateUserRequest updateUserRequest = userConverter.toUpdateUserRequest(scimService.getUser(username));
        updateUpdateUserRequest(scimUpdateUserRequest, updateUserRequest);
        // The merged request is turned into a user spec and replaces the stored user under the
        // path username.
        User finalUser = scimService.replace(username, userConverter.toUserSpec(updateUserRequest));
        return Response.ok(writeResponse(scimUserMapper.toScimUserModel(finalUser))).build();
    }

    @PATCH
    @Path("{username}")
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:w", elevate = true)
    public Response patchUserByUsername(String body, @PathParam("username") String username) {
        ScimPatchModel userPatchModel;
        try {
            userPatchModel = objMapper.readValue(body, ScimPatchModel.class);
        } catch (JsonProcessingException e) {
            throw new ScimBadRequestException("Cannot parse JSON payload, please make sure your request is aligned with Example Corp SCIM API: https://docs.example/scim-api",
                    e.getCause());
        }
        log.debug("patchUserByUsername request with username {}", username);
        log.trace("patchUserByUsername request with username {}: body {}", username, body);
        Optional<ScimUpdateUserRequest> scimUpdateUserRequest = scimUserConverter.createUserUpdateRequestFromPatch(userPatchModel, scimService.getUser(username));
        // With no update request, nothing is written, and the response shows the user as currently
        // stored.
        if (scimUpdateUserRequest.isPresent()) {
            UpdateUserRequest updateUserRequest = userConverter.toUpdateUserRequest(scimService.getUser(username));
            updateUpdateUserRequest(scimUpdateUserRequest.get(), updateUserRequest);
            User finalUser = scimService.replace(username, userConverter.toUserSpec(updateUserRequest));
            return Response.ok(writeResponse(scimUserMapper.toScimUserModel(finalUser))).build();
        } else {
            return Response.ok(writeResponse(scimUserMapper.toScimUserModel(scimService.getUser(username))))
                    .build();
        }
    }

    @DELETE
    @Path("{username}")
    @Consumes({"application/scim+json", "application/json; charset=UTF-8"})
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:d", elevate = true)
    public Response deleteUser(@PathParam("username") String username) {
        log.debug("deleteUser request with username {}", username);
        scimService.deleteUser(username);
        return Response.noContent().build();
    }

    @Nonnull
    private void updateUpdateUserRequest(ScimUpdateUserRequest scimUpdateUserRequest, UpdateUserRequest updateUserRequest) {
        if (scimUpdateUserRequest.getEmail() != null) {
            updateUserRequest.email(scimUpdateUserRequest.getEmail());
        }
        // server side behavior: scimUpdateUserRequest.getEmail() = null --> we don't need to change the current email
        if ("".equals(scimUpdateUserRequest.getEmail())) {
            // The empty string set just above is replaced by null, so the update carries null
            // rather than an empty email.
            updateUserRequest.email(null);
        }
        if (scimUpdateUserRequest.getRealm() != null) {
            updateUserRequest.realm(scimUpdateUserRequest.getRealm());
        }
        if (scimUpdateUserRequest.getStatus() != null) {
            updateUserRequest.status(scimUpdateUserRequest.getStatus());
        }
    }

    /**
     * Maps each user on the page into a LinkedHashSet, which keeps the service order. Mapped
     * models that are equal collapse, while totalResults, startIndex and itemsPerPage are copied
     * from the service result unchanged.
     */
    private ScimModel convertToResponse(ScimUsersModel scimUsersModel) {
        ScimUserResponseListModel.ScimUserResponseListModelBuilder listBuilder = ScimUserResponseListModel.userResponseBuilder();
        HashSet<ScimUserCreateModel> scimUserModels = Sets.newLinkedHashSet();
        scimUsersModel.getUsers().forEach(user -> scimUserModels.add(scimUserMapper.toScimUserModel(user)));
        listBuilder.totalResults(scimUsersModel.getTotalResults());
        listBuilder.startIndex(scimUsersModel.getStartIndex());
        listBuilder.itemsPerPage(scimUsersModel.getItemsPerPage());
        listBuilder.resources(scimUserModels);
        return listBuilder.build();
    }

    /**
     * Pretty-prints with objMapper. A serialization failure is rethrown as ScimGeneralException
     * with the original exception attached.
     */
    private String writeResponse(ScimUserCreateModel userModel) {
        try {
            return objMapper.writerWithDefaultPrettyPrinter().writeValueAsString(userModel);
        } catch (JsonProcessingException e) {
            throw new ScimGeneralException("Cannot serialize SCIM user response", e);
        }
    }

}
