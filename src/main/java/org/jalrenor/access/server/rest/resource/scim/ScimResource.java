package org.jalrenor.access.server.rest.resource.scim;

import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jalrenor.access.rest.user.UpdateUserRequest;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.rest.resource.user.UserConverter;
import org.jalrenor.access.server.service.scim.ScimService;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;
import org.jalrenor.access.server.service.scim.ScimUserMapper;
import org.jalrenor.access.server.service.scim.models.ScimUserModel;
import org.jalrenor.access.server.service.scim.models.ScimUserPatchModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * JAX-RS resource for SCIM user provisioning, created and injected by Spring. The username path
 * segment is the key for single-user operations. PUT and PATCH both end in a full replace built
 * from the stored user plus the changed fields.
 */
@Component
@Path("/v1/scim/v2")
public class ScimResource {

    private static final Logger log = LoggerFactory.getLogger(ScimResource.class);

    private final ScimUserMapper scimUserMapper;
    private final ScimUserConverter scimUserConverter;
    private final UserConverter userConverter;
    private final ScimService scimService;


    /**
     * All collaborators come in through the constructor and are held in final fields, so the
     * resource keeps no per-request state.
     */
    @Autowired
    public ScimResource(ScimUserMapper scimUserMapper, UserConverter userConverter, ScimService scimService,
                        ScimUserConverter scimUserConverter) {
        this.scimUserMapper = scimUserMapper;
        this.userConverter = userConverter;
        this.scimService = scimService;
        this.scimUserConverter = scimUserConverter;
    }

    /**
     * @api {get} /userSync/v1/scim/v2/Users/:username Get Users
     * @apiName [SCIM] Get Users
     * @apiGroup User
     * @apiPermission admin
     * @apiDescription Gets a specified user.<br/><h6>Note that an admin can get a user that is permitted to be
     * managed by the admin.</h6>
     * @apiParam {Sting}  username  Username of the user to be get
     * @apiSuccessExample {json} Success-Response:
     * {
     * "ScimUserModel": [
     * "schemas": [
     * "urn:ietf:params:scim:schemas:core:2.0:User",
     * "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User"
     * ],
     * "id": "a1bcedefghijk",
     * "userName": "bjensen@example.com",
     * "name": {
     * "familyName": "Jensen",
     * "givenName": "Barbara"
     * },
     * "active": true,
     * "emails": [
     * {
     * "value": "bjensen@example.com",
     * "primary": true
     * }
     * ],
     * "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User": {
     * "realm": "INTERNAL",
     * ],
     * "meta": {
     * "resourceType": "User",
     * "location": "https://example.com/userSync/v1/scim/v2/User/a1bcedefghijk"
     * }
     * }
     */
    @GET
    @Path("Users/{username}")
    @Consumes({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    @Produces({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    public Response findUserByUsername(@PathParam("username") String username) {
        log.debug("findUserByUsername request with username {}", username);
        // The Content-Type is fixed to application/json with UTF-8, even when the client asked for
        // application/scim+json.
        return Response.ok(scimUserMapper.toScimUserModel(scimService.getUser(username)),
                MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    /**
     * @api {get} /userSync/v1/scim/v2/Users Get Users
     * @apiName [SCIM] Get Users
     * @apiGroup User
     * @apiPermission admin
     * @apiDescription Get all users visible to the requesting user.
     * @apiSuccessExample {json} Success-Response:
     * [
     * {
     * "id": 2819c223-7f76-453a-919d-413861904646,
     * "schemas": [
     * "urn:ietf:params:scim:schemas:core:2.0:User"
     * ],
     * "userName": "bjensen@example.com",
     * "displayName": "Barbara Jensen",
     * "email": "bjensen@example.com",
     * "name":
     * {
     * "givenName": "Barbara",
     * "familyName": "Jensen"
     * },
     * "emails": [
     * {
     * "value": "bjensen@example.com",
     * "primary": true
     * }
     * ],
     * "actve": true,
     * "resourceType": "User",
     * "meta": {
     * "location": "https://example.com/userSync/v1/scim/v2/Users/2819c223-7f76-453a-919d-413861904646"
     * }
     * }
     * ]
     */
    @GET
    @Path("Users")
    @Consumes({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    @Produces({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    public Response findUsers(@QueryParam("filter") String filter) {
        log.debug("findUsers request");
        // Null, empty and whitespace-only filters all mean "no filter" and return every user. Any
        // other value is passed to the service unmodified.
        if (StringUtils.isBlank(filter)) {
            return Response.ok(scimService.findAllUsers(), MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
        } else {
            return Response.ok(scimService.findUserByFilter(filter),
                    MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
        }
    }

    /**
     * @api {post} /userSync/v1/scim/v2/Users Create User
     * @apiName [SCIM] Create User
     * @apiGroup User
     * @apiPermission admin
     * @apiDescription Create a specified user.<br/><h6>Note that an admin can create a user that is permitted to be
     * managed by the admin.</h6>
     * @apiParam (Request body) {Sting} id User ID
     * @apiParam (Request body) {Sting} userName Userame of the user.
     * @apiParam (Request body) {Sting} displayName Displayed name of the user
     * @apiParam (Request body) {Boolean} disabled If the user is disabled. True: the user is disabled. False: The
     * user is enabled.
     * @apiParam (Request body) {Boolean} readOnly If the user is read-only. True: The user is read-only.
     * False: The user is readable
     * @apiParam (Request body) {Object[]} emails Emails of the user. See "emails" parameters below.
     * @apiParam (Request body) {String} emails.type Email type. Values: home, work
     * @apiParam (Request body) {String} emails.value Email address
     * @apiParam (Request body) {Boolean} emails.primary If the email is primary. True: the email is primary
     * @apiParamExample {json} Request-Example:
     * {
     * "schemas": [
     * "urn:ietf:params:scim:schemas:core:2.0:User",
     * "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User"
     * ],
     * "id": "a1bcedefghijk",
     * "userName": "bjensen@example.com",
     * "name": {
     * "familyName": "Jensen",
     * "givenName": "Barbara"
     * },
     * "active": true,
     * "emails": [
     * {
     * "value": "bjensen@example.com",
     * "primary": true
     * }
     * ],
     * "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User": {
     * "realm": "INTERNAL",
     * },
     * "meta": {
     * "resourceType": "User",
     * "location": "https://example.com/userSync/v1/scim/v2/User/a1bcedefghijk"
     * }
     * }
     * @apiSuccessExample {json} Success-Response:
     * {
     * "schemas": [
     * "urn:ietf:params:scim:schemas:core:2.0:User",
     * "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User"
     * ],
     * "id": "a1bcedefghijk",
     * "userName": "bjensen@example.com",
     * "name": {
     * "familyName": "Jensen",
     * "givenName": "Barbara"
     * },
     * "active": true,
     * "emails": [
     * {
     * "value": "bjensen@example.com",
     * "primary": true
     * }
     * ],
     * "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User": {
     * "realm": "INTERNAL",
     * },
     * "meta": {
     * "resourceType": "User",
     * "location": "https://example.com/userSync/v1/scim/v2/User/a1bcedefghijk"
     * }
     * }
     */
    @POST
    @Path("Users")
    @Consumes({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    @Produces({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    public Response createUser(ScimUserModel userModel) {
        // Only the username is logged at debug level. The full request model appears only at trace
        // level.
        log.debug("createUser request with username {}", userModel.getUserName());
        log.trace("createUser request: {}", userModel);
        // The model is replaced with the one the service returns, so the 201 body reflects what
        // was stored (for example a generated id) rather than what was sent.
        userModel = scimService.createUser(userModel);
        // Creation answers 201 Created with the stored user as the body.
        return Response.status(Response.Status.CREATED).entity(userModel).type(
                MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }


    /**
     * @api {put} /userSync/v1/scim/v2/Users/:username Update User
     * @apiName [SCIM] Update User
     * @apiGroup User
     * @apiPermission admin
     * @apiDescription Update a specified user.<br/><h6>Note that an admin can create a user that is permitted to be
     * managed by the admin.</h6>
     * @apiParam {Sting}  username  Username of the user to be updates
     * @apiSuccessExample {json} Success-Response:
     * {
     * "schemas": [
     * "urn:ietf:params:scim:schemas:core:2.0:User",
     * "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User"
     * ],
     * "id": "a1bcedefghijk",
     * "userName": "bjensen@example.com",
     * "name": {
     * "familyName": "Jensen",
     * "givenName": "Barbara"
     * },
     * "active": true,
     * "emails": [
     * {
     * "value": "bjensen@example.com",
     * "primary": true
     * }
     * ],
     * {
     * "realm": "INTERNAL",
     * },
     * "meta": {
     * "resourceType": "User",
     * "location": "https://example.com/userSync/v1/scim/v2/User/a1bcedefghijk"
     * }
     * }
     */
    @PUT
    @Path("Users/{username}")
    @Consumes({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    @Produces({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    public Response editUserByUsername(@PathParam("username") String username, ScimUserModel userModel) {
        // As with create, the full incoming model is logged only at trace level.
        log.debug("editUserByUsername request with username {}", username);
        log.trace("editUserByUsername request with user {}", userModel);
        // The converter receives the stored user alongside the incoming model so it can compare
        // them. Only its email, realm and status reach the saved user, via
        // updateUpdateUserRequest.
        ScimUpdateUserRequest scimUpdateUserRequest =
                scimUserConverter.createUserUpdateRequest(username, userModel, scimService.getUser(username));
        // The update request is seeded from the user as currently stored. The merged result is
        // then a complete description of the user rather than a delta, which is what replace
        // expects. This must happen before the overlay on the next line, or the SCIM values would
        // be overwritten by stored ones.
        UpdateUserRequest updateUserRequest = userConverter.toUpdateUserRequest(scimService.getUser(username));
        updateUpdateUserRequest(scimUpdateUserRequest, updateUserRequest);
        // Replace writes the whole merged spec, so any field not overlaid above is written back
        // with its stored value. The response is built from the user returned here, not from the
        // request body.
        User finalUser = scimService.replace(username, userConverter.toUserSpec(updateUserRequest));
        return Response.ok(scimUserMapper.toScimUserModel(finalUser),
                MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    /**
     * @api {patch} /userSync/v1/scim/v2/Users/:username Patch User
     * @apiName [SCIM] Patch User
     * @apiGroup User
     * @apiPermission admin
     * @apiDescription Patches a specified user.<br/>Accepts a partial object of the user to override the value in
     * the specified user.<br/>To remove a field from one of the nested objects use parameter "operations".
     * operations.path holds the path of the field to be removed,
     * operations.op holds the operation to perform on the field - always "remove".
     * <br/><h6>Note that an admin can patch a user that is permitted to be
     * managed by the admin.</h6>
     * @apiParam {Sting}  username  Username of the user to be created
     * @apiParamExample {json} Replace In Root-Example:
     * {
     * "displayName": "Barbara Ann Jensen"
     * }
     * @apiParamExample {json} Remove From Nested Object-Example:
     * {
     * "operations": [
     * {
     * "op": "remove",
     * "path": "emails[value eq bjensen@example.com]"
     * },
     * {
     * "op": "remove",
     * "path": "name.middleName"
     * },
     * {
     * "op": "remove",
     * "path": "userGroups[value eq 36cc9c5c-865f-433b-8a56-c4b7ef9167d1].members[value eq admin@example.com]"
     * }]
     * }
     * @apiSuccessExample {json} Success-Response:
     * {
     * "schemas": [
     * "urn:ietf:params:scim:schemas:core:2.0:User",
     * "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User"
     * ],
     * "id": "a1bcedefghijk",
     * "userName": "bjensen@example.com",
     * "name": {
     * "familyName": "Jensen",
     * "givenName": "Barbara"
     * },
     * "displayName": "Barbara Ann Jensen",
     * "active": true,
     * "emails": [
     * {
     * "value": "bjensen@example.com",
     * "primary": true
     * }
     * ],
     * {
     * "realm": "INTERNAL",
     * },
     * "meta": {
     * "resourceType": "User",
     * "location": "https://example.com/userSync/v1/scim/v2/User/a1bcedefghijk"
     * }
     * }
     */
    @PATCH
    @Path("Users/{username}")
    @Consumes({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    @Produces({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    public Response patchUserByUsername(@PathParam("username") String username, ScimUserPatchModel userPatchModel) {
        log.debug("patchUserByUsername request with username {}", username);
        log.trace("patchUserByUsername request with username {}: {}", username, userPatchModel);
        // An empty Optional means the patch operations produce no change to email, realm or
        // status.
        Optional<ScimUpdateUserRequest> scimUpdateUserRequest =
                scimUserConverter.createUserUpdateRequestFromPatch(username, userPatchModel,
                        scimService.getUser(username));
        // Only a non-empty result triggers a replace. Otherwise nothing is written.
        if (scimUpdateUserRequest.isPresent()) {
            // As in the PUT path, the update request is seeded from the stored user before the
            // patch values are overlaid.
            UpdateUserRequest updateUserRequest = userConverter.toUpdateUserRequest(scimService.getUser(username));
            updateUpdateUserRequest(scimUpdateUserRequest.get(), updateUserRequest);
            User finalUser = scimService.replace(username, userConverter.toUserSpec(updateUserRequest));
            return Response.ok(scimUserMapper.toScimUserModel(finalUser),
                    MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
        }
        else {
            // When the patch changes nothing, the stored user is returned with 200, so a no-op
            // patch looks like a successful one to the client.
            return Response.ok(scimUserMapper.toScimUserModel(scimService.getUser(username)),
                    MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
        }
    }

    /**
     * @api {delete} /userSync/v1/scim/v2/Users/:username Delete User
     * @apiName [SCIM] Delete User
     * @apiGroup User
     * @apiPermission admin
     * @apiDescription Deletes a specified user.
     * @apiParam {Sting}  username  Username of the user to be created
     * @apiSuccessExample {json} Success-Response:
     * 204 No Content
     */
    @DELETE
    @Path("Users/{username}")
    @Consumes({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    @Produces({"application/scim+json", MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    public Response deleteUser(@PathParam("username") String username) {
        log.debug("deleteUser request with username {}", username);
        scimService.deleteUser(username);
        // Deletion answers 204 with no body. Whatever the service does for an unknown username
        // decides the outcome.
        return Response.noContent().build();
    }

    /**
     * Copies only the fields the SCIM request actually sets (email, realm, status) onto an update
     * request that already holds the stored user's values. A null field means "keep what is
     * stored", not "clear it", so a SCIM body can never blank these three fields. Every other
     * field of the update request is left exactly as it was loaded.
     */
    @NotNull
    private void updateUpdateUserRequest(ScimUpdateUserRequest scimUpdateUserRequest,
                                         UpdateUserRequest updateUserRequest) {
        if (scimUpdateUserRequest.getEmail() != null) {
            updateUserRequest.email(scimUpdateUserRequest.getEmail());
        }
        if (scimUpdateUserRequest.getRealm() != null) {
            updateUserRequest.realm(scimUpdateUserRequest.getRealm());
        }
        if (scimUpdateUserRequest.getStatus() != null) {
            updateUserRequest.status(scimUpdateUserRequest.getStatus());
        }
    }

}
