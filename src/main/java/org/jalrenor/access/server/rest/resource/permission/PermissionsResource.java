/*
 * Serves a JAX-RS admin API under /v1/permissions for creating, reading, replacing, merge-patching
 * and deleting permissions, mostly through the legacy permissions service. It also offers lookups
 * by principal, a last-updated timestamp, a roles refresh trigger and a legacy export. Every
 * endpoint except roles/refresh first calls assertServiceAdminOrAdminIfEnabled, which picks
 * between a project-admin check and a service-admin check from live configuration. Request models
 * become PermissionSpec objects before reaching the service, and results go out through
 * toPermissionResponse, where two client-version-aware filters can drop a permission by its
 * resource type. List endpoints leave the dropped entries out.
 */
package org.jalrenor.access.server.rest.resource.permission;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.rest.permission.PermissionActionsRequest;
import org.jalrenor.access.rest.permission.PermissionActionsResponse;
import org.jalrenor.access.rest.permission.PermissionRequest;
import org.jalrenor.access.rest.permission.PermissionRequestImpl;
import org.jalrenor.access.rest.permission.PermissionResponse;
import org.jalrenor.access.rest.permission.PermissionsResponse;
import org.jalrenor.access.rest.permission.PrincipalPermissionsByResourceTypeRequest;
import org.jalrenor.access.rest.permission.UserNamesGroupNamesRequestImpl;
import org.jalrenor.access.server.filter.permissions.PermissionsResourceTypeFilter;
import org.jalrenor.access.server.filter.roles.RolesActionsFilter;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.rest.RestUtils;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.permission.LegacyPermissionsService;
import org.jalrenor.access.server.service.permission.PermissionActionsSpec;
import org.jalrenor.access.server.service.permission.PermissionSpec;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.RolesPermissionsRefreshEvent;
import org.jalrenor.access.server.service.projects.permissions.ProjectPermissionUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.validator.UserValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import static org.jalrenor.access.server.rest.RestUtils.getCacheControl;

/**
 * REST admin API for managing application permissions.
 */
@Component
@Path("/v1/permissions")
public class PermissionsResource {
    private static final Logger log = LoggerFactory.getLogger(PermissionsResource.class);
    /**
     * Backs almost every endpoint; the v2 permissionsService is used only for the last-updated
     * timestamp.
     */
    private final LegacyPermissionsService legacyPermissionsService;
    private final PermissionsService permissionsService;
    /**
     * Used only to publish the roles refresh event; the refresh work itself happens in whatever
     * listens for that event.
     */
    private final ApplicationEventPublisher publisher;
    private final AuthorizationService authorizationService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    /**
     * Read on every admin check, so the admin-access flag is looked up per request rather than
     * held here; also handed to RolesActionsFilter.
     */
    private final InternalConfigurationServicePool accessConfiguration;
    /**
     * Both filters are built in the constructor rather than injected, and both depend on the
     * client version provider, which is not kept as a field.
     */
    private final PermissionsResourceTypeFilter permissionsResourceTypeFilter;
    private final RolesActionsFilter rolesActionsFilter;


    @Autowired
    public PermissionsResource(
            LegacyPermissionsService legacyPermissionsService,
            PermissionsService permissionsService,
            ApplicationEventPublisher publisher,
            AuthorizationService authorizationService,
            ProjectAdminAuthenticator projectAdminAuthenticator,
            InternalConfigurationServicePool accessConfiguration,
            AccessClientVersionProvider accessClientVersionProvider
    ) {
        this.legacyPermissionsService = legacyPermissionsService;
        this.permissionsService = permissionsService;
        this.publisher = publisher;
        this.authorizationService = authorizationService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.accessConfiguration = accessConfiguration;
        this.permissionsResourceTypeFilter = new PermissionsResourceTypeFilter(accessClientVersionProvider);
        this.rolesActionsFilter = new RolesActionsFilter(accessClientVersionProvider,accessConfiguration);
    }

    /**
     * Creates a permission and answers 201 Created with the stored permission as the body. The
     * display name must be non-blank before anything is stored.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({"application/json; charset=UTF-8"})
    public Response createPermission(PermissionRequestImpl permissionRequest) {
        log.debug("createPermission request with permission request {}", permissionRequest);
        assertServiceAdminOrAdminIfEnabled();
        ArgUtils.requireNonBlank(permissionRequest.getDisplayName(), "Permission display name cannot be blank");
        // The XSS check runs on the URL-decoded display name, so percent-encoded markup is caught
        // after decoding, while the raw undecoded value is what goes into the spec. The replace
        // and patch endpoints check the display name without decoding it.
        UserValidator.validateXSS(URLDecoder.decode(permissionRequest.getDisplayName(), StandardCharsets.UTF_8), "Name");
        Permission permission = legacyPermissionsService.create(toPermissionSpec(permissionRequest));
        return Response.status(Response.Status.CREATED).entity(toPermissionResponse(permission)).
                type("application/json; charset=UTF-8").
                cacheControl(getCacheControl()).build();
    }

    /**
     * The .+ pattern lets a name contain slashes. Under JAX-RS matching, templates with more
     * literal characters win, so a GET for last_updated or roles/refresh, or a path beginning
     * resource_type/.../display_name/, reaches those methods and not this one.
     */
    @GET
    @Path("{name:.+}")
    @Produces({"application/json; charset=UTF-8"})
    public Response findPermissionByName(@PathParam("name") String name) {
        log.debug("findPermissionByName request with permission name {}", name);
        assertServiceAdminOrAdminIfEnabled();
        Permission permission = legacyPermissionsService.findPermissionByName(name);
        return Response.ok().entity(toPermissionResponse(permission)).type("application/json; charset=UTF-8").cacheControl(getCacheControl()).build();
    }

    /**
     * The serviceId segment is only logged and plays no part in the lookup. The call delegates to
     * findByResourceTypeAndDisplayName, so the admin check runs twice.
     */
    @Deprecated
    @GET
    @Path("service_id/{serviceId}/resource_type/{resourceType}/display_name/{displayName:.+}")
    //display names may contain slashes
    @Produces({"application/json; charset=UTF-8"})
    public Response findByServiceIdResourceTypeAndDisplayName(
            @PathParam("serviceId") String serviceId,
            @PathParam("resourceType") String resourceType,
            @PathParam("displayName") String displayName) {
        log.debug("[deprecated] findByServiceIdResourceTypeAndDisplayName request:{}, {}, {}", serviceId, resourceType, displayName);
        assertServiceAdminOrAdminIfEnabled();
        return findByResourceTypeAndDisplayName(resourceType, displayName);
    }

    /**
     * The resource type arrives as a string key and is turned into ResourceType by fromKey before
     * the lookup. The display name pattern allows slashes.
     */
    @GET
    @Path("resource_type/{resourceType}/display_name/{displayName:.+}")
    //display names may contain slashes
    @Produces({"application/json; charset=UTF-8"})
    public Response findByResourceTypeAndDisplayName(
            @PathParam("resourceType") String resourceType,
            @PathParam("displayName") String displayName) {
        log.debug("findByResourceTypeAndDisplayName request: {}, {}", resourceType, displayName);
        assertServiceAdminOrAdminIfEnabled();
        ArgUtils.requireNonNull(resourceType, "resource type cannot be null");
        ArgUtils.requireNonBlank(displayName, "Permission display name cannot be blank");
        Permission permission = legacyPermissionsService.findByResourceTypeAndDisplayName(ResourceType.fromKey(resourceType), displayName);
        return Response.ok().entity(toPermissionResponse(permission)).type("application/json; charset=UTF-8").cacheControl(getCacheControl()).build();
    }

    /**
     * Full replace of the permission found by the path's resource type and display name. The body
     * may omit its display name or resource type, in which case the path values are copied in.
     */
    @PUT
    @Path("resource_type/{resourceType}/display_name/{displayName:.+}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({"application/json; charset=UTF-8"})
    public Response replacePermissionByDisplayNameAndResourceType(
            @PathParam("resourceType") String resourceType,
            @PathParam("displayName") String displayName,
            PermissionRequestImpl permissionRequest) {
        log.debug("replacePermissionByDisplayNameAndResourceType request with name '{}', type '{}' and data {}", displayName, resourceType, permissionRequest);
        assertServiceAdminOrAdminIfEnabled();
        // A blank body display name means keep the current one. For example, a body with "" and a
        // path display name "Read Repos" ends up with "Read Repos".
        if (Strings.isBlank(permissionRequest.getDisplayName())) {
            permissionRequest.displayName(displayName);
        }
        // The lookup always uses the path's resource type, even when the body carries a different
        // one, and the spec then holds the body's values.
        ResourceType resType = ResourceType.fromKey(resourceType);
        if (permissionRequest.getResourceType() == null) {
            permissionRequest.resourceType(resType);
        }
        // Validated after defaulting, so a display name copied from the path is checked too.
        UserValidator.validateXSS(permissionRequest.getDisplayName(), "Name");
        Permission permission = legacyPermissionsService.replaceByDisplayNameAndResourceType(displayName, resType,
                toPermissionSpec(permissionRequest));
        return Response.ok(toPermissionResponse(permission), "application/json; charset=UTF-8").
                cacheControl(getCacheControl()).build();
    }
    /**
     * Answers 204 No Content with no body.
     */
    @DELETE
    @Path("resource_type/{resourceType}/display_name/{displayName:.+}")
    public Response deletePermissionByDisplayNameAndResourceType(@PathParam("resourceType") String resourceType, @PathParam("displayName") String displayName) {
        log.debug("deletePermissionByDisplayNameAndResourceTyp request with permission name {} and resource type {}", displayName, resourceType);
        assertServiceAdminOrAdminIfEnabled();
        legacyPermissionsService.deletePermissionByDisplayNameAndResourceType(displayName, ResourceType.fromKey(resourceType));
        return Response.noContent().cacheControl(getCacheControl()).build();
    }

    /**
     * A path with more literal text, such as resource_type/.../display_name/..., is matched by the
     * method above before this one.
     */
    @DELETE
    @Path("{name:.+}")
    public Response deletePermissionByName(@PathParam("name") String name) {
        log.debug("deletePermissionByName request with permission name {}", name);
        assertServiceAdminOrAdminIfEnabled();
        legacyPermissionsService.deletePermissionByName(name);
        return Response.noContent().cacheControl(getCacheControl()).build();
    }

    /**
     * The path name is the permission id, and the body's id, if given, must match it. Path
     * "perm-a" with body id "perm-b" throws; a blank or missing body id becomes "perm-a" before
     * the spec is built.
     */
    @PUT
    @Path("{name:.+}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({"application/json; charset=UTF-8"})
    public Response replacePermission(@PathParam("name") String name, PermissionRequestImpl permissionRequest) {
        log.debug("replacePermission request with name '{}' and data {}", name, permissionRequest);
        assertServiceAdminOrAdminIfEnabled();
        if (StringUtils.isNotBlank(permissionRequest.getId()) &&
                !permissionRequest.getId().equals(name)) {
            throw new IllegalArgumentException("invalid input, permission ids in path and in the request model do not match");
        }
        if (StringUtils.isBlank(permissionRequest.getId())) {
            permissionRequest.id(name);
        }
        UserValidator.validateXSS(permissionRequest.getDisplayName(), "Name");
        Permission permission = legacyPermissionsService.replace(toPermissionSpec(permissionRequest));
        return Response.ok(toPermissionResponse(permission), "application/json; charset=UTF-8").cacheControl(getCacheControl()).build();
    }

    /**
     * JSON merge patch: the current permission is loaded and turned into a request model, the
     * patch is merged over it, and the result is sent as a full replace. Only fields carried by
     * toPermissionRequest take part in the merge.
     */
    @PATCH
    @Path("{name:.+}")
    @Consumes({MediaType.APPLICATION_JSON, "application/json+merge-patch"})
    @Produces({"application/json; charset=UTF-8"})
    public Response updatePermission(@PathParam("name") String name, String patch) {
        log.debug("updatePermission request with name '{}' and patch {}", name, patch);
        assertServiceAdminOrAdminIfEnabled();
        PermissionRequest originalModel = toPermissionRequest(legacyPermissionsService.findPermissionByName(name));
        PermissionRequest modifiedModel = RestUtils.jsonMerge(originalModel, patch, PermissionRequestImpl.class, null);
        // The original id is the stored name, so a patch that sets a different id is rejected
        // rather than renaming the permission.
        if (!originalModel.getId().equals(modifiedModel.getId())) {
            throw new IllegalArgumentException("invalid input, name cannot be changed in update operation");
        }
        UserValidator.validateXSS(modifiedModel.getDisplayName(), "Name");
        Permission permission = legacyPermissionsService.replace(toPermissionSpec(modifiedModel));
        return Response.ok(toPermissionResponse(permission), "application/json; charset=UTF-8").cacheControl(getCacheControl()).build();
    }

    /**
     * Lists permissions, narrowed to one resource type when the query parameter is present.
     */
    @GET
    @Produces({"application/json; charset=UTF-8"})
    public Response findPermissionsByResourceType(@QueryParam("resource_type") String resourceType) {
        log.debug("findPermissionsByResourceType - resource type (optional): {}", resourceType);
        assertServiceAdminOrAdminIfEnabled();
        // resource type can be omitted, in which case null is passed on to the service
        ResourceType typedResourceType = Objects.isNull(resourceType) ? null : ResourceType.fromKey(resourceType);
        Collection<Permission> permissions = legacyPermissionsService.findPermissionsByResourceType(typedResourceType);
        return toPermissionsResponse(permissions);
    }

    /**
     * The internal query parameter is a primitive boolean, so it is false when absent, and only
     * then are the results returned unfiltered. Here the admin check runs before the request is
     * logged.
     */
    @POST
    @Path("resource_type/{resourceType}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({"application/json; charset=UTF-8"})
    public Response findPrincipalPermissionsByResourceTypeAndAction(@PathParam("resourceType") String resourceType,
                                                                    @QueryParam("internal") boolean internal,
                                                                    PrincipalPermissionsByResourceTypeRequest request) {
        assertServiceAdminOrAdminIfEnabled();
        log.debug("findPrincipalPermissionsByResourceTypeAndAction request with resourceType: {}, Action {}. User {}, Groups {}",
                resourceType, request.getAction(), request.getUserName(), request.getGroupsNames());
        ResourceType typedResourceType = ResourceType.fromKey(resourceType);
        Collection<Permission> permissions = legacyPermissionsService.findPrincipalsPermissionsByResourceType(
                typedResourceType, request.getAction(), internal, request.getUserName(), request.getGroupsNames());
        // For internal requests, project permissions with empty or missing repository keys are
        // dropped before the response filters run.
        return toPermissionsResponse(applyEmptyRepoKeysFilter(typedResourceType, internal, permissions));
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({"application/json; charset=UTF-8"})
    @Path("/principal")
    public Response findPermissionsByUserNamesOrGroupNames(UserNamesGroupNamesRequestImpl request) {
        // Both name lists are read here for logging, before the admin check; a list the request
        // leaves out is empty.
        log.debug("findPermissionsByUserNamesOrGroupNames with {} user names or {} group names", request.getUserNames().size(), request.getGroupNames().size());
        assertServiceAdminOrAdminIfEnabled();
        // Returns permissions for any of the given user or group names; the final true is passed
        // through to the service unchanged.
        Collection<Permission> permissions = legacyPermissionsService.findLegacyPermissionsByUserNamesOrGroupNames(request.getUserNames(), request.getGroupNames(), true);
        return toPermissionsResponse(permissions);
    }

    /**
     * Answers text/plain with a long timestamp taken from the v2 service rather than the legacy
     * one.
     */
    @GET
    @Path("last_updated")
    @Produces({MediaType.TEXT_PLAIN})
    public Response findLastUpdated() {
        log.debug("findLastUpdated request");
        assertServiceAdminOrAdminIfEnabled();
        long lastUpdated = permissionsService.permissionsLastUpdated();
        return Response.ok(lastUpdated, MediaType.TEXT_PLAIN).cacheControl(getCacheControl()).build();
    }

    /**
     * Always requires service admin and ignores the admin-access flag. Although it is a GET, it
     * publishes a refresh event stamped with the current epoch milliseconds and answers 204
     * without waiting for listeners beyond the publish call.
     */
    @GET
    @Path("roles/refresh")
    public Response refreshRolesPermissions() {
        log.debug("refresh roles permissions");
        authorizationService.assertServiceAdmin();
        publisher.publishEvent(new RolesPermissionsRefreshEvent(ClockUtils.epochMillis()));
        return Response.noContent().build();
    }

    /**
     * Asks the legacy service to export every legacy permission and answers 204 with no body.
     */
    @POST
    @Path("/export_legacy")
    public Response exportLegacyPermissions() {
        log.debug("export all legacy permissions");
        assertServiceAdminOrAdminIfEnabled();
        legacyPermissionsService.exportAllLegacyPermissions();
        return Response.noContent().build();
    }

    /**
     * Nulls are removed twice: first any null permissions in the input, then entries that
     * toPermissionResponse turned into null because a resource-type filter matched. A collection
     * of three with one filtered type yields a list of two.
     */
    private Response toPermissionsResponse(Collection<Permission> permissions) {
        List<PermissionResponse> permissionResponses = permissions.stream().filter(Objects::nonNull).
                map(this::toPermissionResponse).
                filter(Objects::nonNull).toList();
        PermissionsResponse responseModel = new PermissionsResponse().permissions(permissionResponses);
        return Response.ok(responseModel, "application/json; charset=UTF-8").cacheControl(getCacheControl()).build();
    }

    /**
     * Rebuilds a request model from a stored permission for the patch flow. The created, modified
     * and implicit fields are not copied, so a patch cannot touch them.
     */
    private static PermissionRequest toPermissionRequest(Permission permission) {
        return PermissionRequest.create().
                id(permission.getName()).
                displayName(permission.getDisplayName()).
                resourceType(permission.getResourceType()).
                serviceId(permission.getServiceId().getFormattedName()).
                customData(permission.getCustomData()).
                actions(toPermissionActionsRequest(permission.getActions()));
    }

    private void assertServiceAdminOrAdminIfEnabled() {
        // Boolean.TRUE.equals treats a null flag as false. Only an explicit true switches to the
        // project-admin check on the "default" project; otherwise service-admin rights are
        // required.
        if (Boolean.TRUE.equals(accessConfiguration.getInternalConfigurationService().getConfiguration().getPermissions().getAllowAdminAccessToPermissionsV1Api())) {
            projectAdminAuthenticator.assertLoggedInProjectAdmin("default");
        } else {
            authorizationService.assertServiceAdmin();
        }
    }

    /**
     * Splits the permission's actions into user and group maps through addAction, using the
     * request model's adders.
     */
    private static PermissionActionsRequest toPermissionActionsRequest(Set<? extends PermissionAction> actions) {
        PermissionActionsRequest request = PermissionActionsRequest.create();
        actions.forEach(action -> addAction(action, request::addUserAction, request::addGroupAction));
        return request;
    }

    /**
     * Returns null when either filter matches the permission's resource type. Callers that build
     * lists drop that null, while single-item endpoints pass it straight to the response entity.
     */
    private PermissionResponse toPermissionResponse(Permission permission) {
        return shouldFilterPermissions(permission) ? null :  new PermissionResponse().
                id(permission.getName()).
                displayName(permission.getDisplayName()).
                serviceId(permission.getServiceId().getFormattedName()).
                resourceType(permission.getResourceType()).
                created(permission.getCreated()).
                modified(permission.getModified()).
                customData(permission.getCustomData()).
                actions(toPermissionActionsResponse(permission.getActions())).
                implicit(permission.isImplicit());
    }

    /**
     * A permission is hidden if either filter rejects its resource type. Both filters are driven
     * by the client version provider, and the roles filter also reads configuration.
     */
    private boolean shouldFilterPermissions(Permission permission) {
        return rolesActionsFilter.shouldFilterApplicationByResourceType(permission.getResourceType())
                || permissionsResourceTypeFilter.shouldFilter(permission.getResourceType());
    }

    /**
     * Same split as toPermissionActionsRequest, but writes into a response model built empty from
     * its builder.
     */
    private static PermissionActionsResponse toPermissionActionsResponse(Set<? extends PermissionAction> actions) {
        PermissionActionsResponse response = PermissionActionsResponse.builder().build();
        actions.forEach(action -> addAction(action, response::addUserAction, response::addGroupAction));
        return response;
    }

    private static void addAction(PermissionAction action, BiConsumer<String, Action> addUserAction, BiConsumer<String, Action> addGroupAction) {
        // Only USER and GROUP principals are mapped; any other principal type aborts the whole
        // conversion with IllegalArgumentException.
        switch (action.getPrincipalType()) {
            case USER -> addUserAction.accept(action.getPrincipal(), action.getAction());
            case GROUP -> addGroupAction.accept(action.getPrincipal(), action.getAction());
            default -> throw new IllegalArgumentException("Unexpected principal type: " + action.getPrincipalType());
        }
    }

    /**
     * Null actions stay null in the spec rather than becoming an empty set, so the service can
     * tell absent actions from an explicitly empty set.
     */
    private static PermissionSpec toPermissionSpec(PermissionRequest permissionRequest) {
        return PermissionSpec.builder().
                name(permissionRequest.getId()).
                displayName(permissionRequest.getDisplayName()).
                serviceId(permissionRequest.getServiceId()).
                resourceType(permissionRequest.getResourceType()).
                customData(permissionRequest.getCustomData()).
                actions(permissionRequest.getActions() != null ? toPermissionActionSpec(permissionRequest.getActions()) : null).
                build();
    }

    /**
     * A missing user or group map becomes an empty map. User principal names are lowercased, while
     * group names pass through unchanged.
     */
    private static PermissionActionsSpec toPermissionActionSpec(PermissionActionsRequest request) {
        return new PermissionActionsSpec().
                userActions(request.getUserActions() != null ? getUserActions(request) : Collections.emptyMap()).
                groupActions(request.getGroupActions() != null ? request.getGroupActions() : Collections.emptyMap());
    }

    private static Map<String, List<Action>> getUserActions(PermissionActionsRequest request) {
        // Collectors.toMap throws IllegalStateException on duplicate keys. For example, user keys
        // "Alice" and "alice" both lowercase to "alice", so such a request fails instead of
        // merging their actions.
        return request.getUserActions().entrySet().stream().collect(Collectors.toMap(x -> x.getKey().toLowerCase(), Map.Entry::getValue));
    }

    /**
     * Whether a permission is a project permission with empty or missing repository keys is
     * decided by ProjectPermissionUtils, using the requested resource type.
     */
    private Collection<Permission> applyEmptyRepoKeysFilter(ResourceType resourceType, boolean internal, Collection<Permission> permissions) {
        if (!internal) { // no filtering for external requests
            return permissions;
        }
        // for internal requests, drop project permissions with empty or missing repository keys
        return permissions.stream()
                .filter(p -> !ProjectPermissionUtils.isProjectPermissionWithEmptyOrMissingRepoKeys(p, resourceType))
                .toList();
    }

}
