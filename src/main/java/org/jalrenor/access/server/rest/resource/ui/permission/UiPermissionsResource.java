/*
 * Serves the JSON endpoints under /ui/permissions that a UI uses to find, search, create, replace
 * and delete permission targets, change only their actions, list groups and users, and compute
 * effective permissions for one target. Each endpoint calls an authorization assertion first, then
 * validates its input, then delegates to PermissionsService and turns the results into responses
 * through PermissionRestMapper. Input is validated by checking that it is not blank, URL-decoding
 * it and running an XSS check, and capping most fields at 255 characters. Callers who are neither
 * admins nor project admins of "default" only see permissions and resources where they, or one of
 * their groups, hold MANAGE. Results pass through permissionsService.filterSuperUser, and user
 * names in requests go through assertNoSuperUser.
 */
package org.jalrenor.access.server.rest.resource.ui.permission;

import jakarta.annotation.Nonnull;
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

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.SetUtils;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.rest.resource.permission.v2.PermissionRestMapper;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.access.server.service.permission.v2.PermissionSpec;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.validator.UserValidator;
import org.mapstruct.factory.Mappers;
import org.springframework.stereotype.Component;

@Path("/ui/permissions")
@Component
@Slf4j
public class UiPermissionsResource {

    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final UsersService usersService;
    private final GroupsService groupsService;
    private final PermissionsService permissionsService;
    private final PermissionRestMapper permissionMapper;
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;

    public UiPermissionsResource(AuthorizationService authorizationService,
                                 AuthenticationService authenticationService,
                                 UsersService usersService, GroupsService groupsService,
                                 PermissionsService permissionsService,
                                 FeatureAdoptionMetricsService featureAdoptionMetricsService,
                                 ProjectAdminAuthenticator projectAdminAuthenticator) {
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.permissionsService = permissionsService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        // The mapper is not passed to the constructor. It is obtained from MapStruct's factory, so
        // tests cannot swap it through the constructor.
        this.permissionMapper = Mappers.getMapper(PermissionRestMapper.class);
        this.projectAdminAuthenticator = projectAdminAuthenticator;
    }

    /**
     * Find a permission target by its name.
     *
     * @param name the name of the permission target (max 255 characters)
     * @return the permission target
     */
    @GET
    @Path("{name:.+}")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response findPermissionByName(@PathParam("name") String name) {
        // The returned name is the caller used later to narrow the resources to those the caller
        // can manage.
        String loggedInName = authorizationService.assertImpersonationAdminOrManagePermission();
        // The {name:.+} path template lets the name contain slashes. The XSS check runs on the
        // URL-decoded value, while the length limit applies to the raw value.
        assertValidField(name, "name", 255);
        log.debug("findPermissionByName request with permission name {}", name);
        Permission perm = permissionsService.filterSuperUser(permissionsService.findPermissionByPermName(name));
        // Admins, and project admins of "default" where user permissions apply, see every
        // resource. Everyone else gets the narrowed view below.
        if (!authorizationService.isAdmin() && !this.isUserProjectAdmin()) {
            log.debug("find manage permission by name {}", name);
            // toBuilder builds a copy whose resources are filtered by MANAGE. For example, if
            // alice holds [READ, MANAGE] on "repo" and only [READ] on "build", she gets back just
            // "repo".
            perm = perm.toBuilder().resources(getManagedResources(loggedInName, authenticationService.additionalGroups(), perm.getResources())).build();
        }
        return Response.ok().entity(permissionMapper.toPermissionResponse(perm))
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .build();

    }

    /**
     * Create a permission target.
     *
     * @param request the permission target details
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response createPermission(UpsertPermissionRequest request) {
        // Both assertions must pass before anything is validated or created.
        authorizationService.assertServiceAdminOrImpersonationToken();
        projectAdminAuthenticator.assertLoggedInProjectAdmin("default");
        assertValidField(request.getName(), "Name", 255);
        // A null resources map is accepted and skips these checks. A non-null map must have valid
        // keys and non-null values.
        resourcesXSSValidation(request.getResources());
        log.debug("createPermission request with request data: {}", request);
        permissionsService.create(permissionMapper.toPermissionSpecFromUiRequest(request));
        // The success message echoes the requested name, which has already passed the XSS and
        // length checks.
        return Response.status(Response.Status.CREATED).entity(MessageModel.builder()
                        .message("Successfully created permission: '" + request.getName() + "'")
                        .code("OK")
                        .build())
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .build();
    }

    /**
     * Find permission's names according to query pattern.
     * Service admin gets all and others get only manageable permissions.
     *
     * @param query for searching permissions
     * @param limit the page size
     * @param cursor a mark that says where to start the next page
     * @param desc sort descending or ascending
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response findPermissionsByPattern(@QueryParam("query") String query,
                                             @QueryParam("limit") int limit,
                                             @QueryParam("cursor") String cursor,
                                             @QueryParam("desc") boolean desc) {
        String loggedInName = authorizationService.assertImpersonationAdminOrManagePermission();
        log.debug("findPermissionsByPattern request with query: {}, limit: {}, cursor: {}", query, limit, cursor);
        List<Permission> permissions;
        // Ordinary users get a search limited to permissions they manage, using their name and the
        // extra groups from authentication. Everyone else gets a plain pattern search. Because
        // limit and desc are primitives, a missing parameter arrives as 0 or false.
        if (!authorizationService.isAdmin() && !this.isUserProjectAdmin()) {
            permissions = permissionsService.findUserManagePermissions(loggedInName, authenticationService.additionalGroups(), query, desc, cursor, limit);
        } else {
            permissions = permissionsService.findPermissionsByPattern(query, desc, cursor,limit);
        }
        // The super-user filter is applied to each permission after the page has been fetched,
        // whichever branch produced it.
        permissions = permissions.stream().map(permissionsService::filterSuperUser).toList();
        return Response.ok(permissionMapper.convertToFindBySubstringResponse(permissions)
                , MediaType.APPLICATION_JSON + "; charset=UTF-8"
        ).build();
    }

    /**
     * Replace permission target.
     *
     * @param request the permission target details
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response replacePermission(UpsertPermissionRequest request) {
        // Only the manage-permission check guards a replace. There is no project-admin assertion
        // here, unlike create and delete.
        authorizationService.assertImpersonationAdminOrManagePermission();
        assertValidField(request.getName(), "Name", 255);
        resourcesXSSValidation(request.getResources());
        log.debug("replacePermission request with request data: {}", request);
        // The stored permission is passed along with the new spec, so the service receives both
        // the old and the new resources for the replace.
        Permission origPerm = permissionsService.findPermissionByPermName(request.getName());
        PermissionSpec spec = permissionMapper.toPermissionSpecFromUiRequest(request);

        permissionsService.upsertAndDeleteMissingPermissionResources(origPerm, spec);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Replace permission target actions.
     * Add specific user/group to a resource with the selected actions.
     * Or, change the actions of an existing user/group.
     *
     * @param request the permission target details
     */
    @PUT
    @Path("manage_actions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response replaceResourcesActions(UpsertPermissionResourcesActionsRequest request) {
        authorizationService.assertImpersonationAdminOrManagePermission();
        assertValidField(request.getName(), "Name", 255);
        resourcesActionsXSSValidation(request.getResources());
        // This runs after the XSS pass, which returns early on a null map. That makes this the
        // check that rejects a request with no resources at all.
        assertNoTargetsInRequest(request);
        log.debug("replaceResourcesActions request with request data: {}", request);

        // Builds a map from resource type to converted actions. Keys come from a Map, so
        // Collectors.toMap cannot hit a duplicate key.
        permissionsService.replacePermissionActionsForManager(request.getName(), request.getResources().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> permissionMapper.toPermissionActionsResponse(e.getValue().getActions()))));
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Any resource whose targets map is non-null fails, including an empty one. For example,
     * {"repo": {"targets": {}}} is rejected.
     */
    private void assertNoTargetsInRequest(UpsertPermissionResourcesActionsRequest request) {
        if (request.getResources() == null) {
            throw new IllegalArgumentException("Invalid input, resources cannot be empty");
        }
        List<Map<String, Patterns>> reqTargets = request.getResources().values().stream().map(Resource::getTargets).filter(Objects::nonNull).toList();
        if (!reqTargets.isEmpty()) {
            throw new IllegalArgumentException("Invalid input, the request should not contain targets");
        }
    }

    /**
     * Delete permission targets list.
     *
     * @param request contains list of permission names.
     */
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deletePermissions(DeletePermissionsRequest request) {
        authorizationService.assertServiceAdminOrImpersonationToken();
        projectAdminAuthenticator.assertLoggedInProjectAdmin("default");
        // Only an empty set is rejected. Names are not XSS-checked before deletion.
        validatePermissionNames(request.getPermissionNames());
        log.debug("deletePermission request with request data: {}", request);
        permissionsService.deletePermissionsByNames(request.getPermissionNames());
        return Response.noContent().build();
    }

    private void validatePermissionNames(Set<String> permissionNames) {
        if (permissionNames.isEmpty()) {
            throw new IllegalArgumentException("Invalid input, permission names cannot be empty");
        }
    }

    /**
     * Return the list of groups.
     * If ofLoggedInUser is false then return all groups.
     * If ofLoggedInUser is true then return only the logged in user groups.
     *
     * @param ofLoggedInUser if false return all groups
     */
    @GET
    @Path("/groups")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getGroups(@QueryParam("ofLoggedInUser") boolean ofLoggedInUser) {
        authorizationService.assertImpersonationAdminOrManagePermission();
        Set<EntityPermissionResponse> groups;
        if (ofLoggedInUser) {
            User user = usersService.findByUsername(authenticationService.getLoggedInPrincipal().getName());
            log.debug("permissions getGroups of user {}", user.getUsername());
            // The user's own groups are combined with the extra groups supplied by authentication.
            // distinct() drops a group that appears in both lists.
            groups = getGroupResponse(Stream.concat(
                    groupsService.findUserGroups(user).stream(),
                    groupsService.findByNames(authenticationService.additionalGroups(),false).stream()
                    ).distinct().toList());
        } else {
        log.debug("permissions getGroups anonymous");
        // Without ofLoggedInUser, every group comes from findAllAnonymous, with no per-user
        // filtering.
        groups = getGroupResponse((groupsService.findAllAnonymous()));
        }
        return Response.ok(groups, MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    @Nonnull
    private Set<EntityPermissionResponse> getGroupResponse(List<Group>groupsService) {
        // The results are collected into a Set, so entries that are equal by name and admin flag
        // collapse into one and no order is kept.
        return groupsService.stream()
                .map(group -> (EntityPermissionResponse.builder()
                        .name(group.getName())
                        .isAdmin(isAdmin(group.getCustomData()))
                        .build()))
                .collect(Collectors.toSet());
    }

    /**
     * Return the list of current users.
     */
    @GET
    @Path("/users")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getUsers() {
        authorizationService.assertImpersonationAdminOrManagePermission();
        log.debug("permissions getUsers");
        // The user named "super" is left out, matched case-insensitively, so "Super" is excluded
        // as well.
        Set<EntityPermissionResponse> users = usersService.findAllAnonymous(false).stream()
                .filter(u -> !u.getUsername().equalsIgnoreCase("super"))
                .map(user -> EntityPermissionResponse.builder()
                        .name(user.getUsername())
                        .isAdmin(isAdmin(user.getCustomData()))
                        .build())
                .collect(Collectors.toSet());

        return Response.ok(users, MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    /**
     * This method return the list of permissions, group names and the associated user names for a target
     */
    @Path("/effectivePermissions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @POST
    public Response getEffectivePermissions(EffectivePermissionsRequest request) {
        authorizationService.assertImpersonationAdminOrManagePermission();
        // Target and resource type are capped at 255 characters. The sub-resource is only checked
        // for blankness and XSS.
        assertValidField(request.target(), "Target", 255);
        assertValidField(request.subResource(), "SubResource");
        assertValidField(request.resourceType(), "ResourceType", 255);
        // Three timestamps split the work into a lookup phase (start to timeGetResult) and a
        // response-building phase (timeGetResult to timeGenerateResult).
        Instant start = Instant.now();
        log.debug("Get effective permissions for target:{}, subResource:{}, resourceType:{} isLocalRepo:{} ", request.target(), request.subResource(), request.resourceType(), request.isLocalRepo());
        var effectivePermissions = permissionsService.getEffectivePermissions(request.target(), request.subResource(), request.resourceType(), request.isLocalRepo());
        Instant timeGetResult = Instant.now();
        var effectivePermissionResponses = generateEffectivePermissionsResponses(effectivePermissions);

        Set<EffectivePermissionPrincipal> users = generateEffectivePermissionPrincipals(effectivePermissions.getUsersToActions());
        Set<EffectivePermissionPrincipal> groups = generateEffectivePermissionPrincipals(effectivePermissions.getGroupsToActions());

        EffectivePermissionsResponse res = EffectivePermissionsResponse.builder()
                .permissions(effectivePermissionResponses)
                .users(users)
                .groups(groups).build();
        Instant timeGenerateResult = Instant.now();
        // For example, if the lookup ends 120 ms after start and building ends 15 ms later, db is
        // "120", response is "15", and 135 is recorded as the metric value.
        long resultDuration = Duration.between(start, timeGetResult).toMillis();
        long generateDuration = Duration.between(timeGetResult, timeGenerateResult).toMillis();

        Map<String,String> labels = Map.of(
                "db", String.valueOf(resultDuration),
                "response", String.valueOf(generateDuration)
        );

        featureAdoptionMetricsService.trackMetricAverage("adoption", "effective_permissions", "ui_get",
                resultDuration + generateDuration, true, labels);

        log.info("Effective permissions duration - get result: {} generate response: {}", resultDuration, generateDuration);

        return Response.ok(res, MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    @Nonnull
    private static Set<EffectivePermissionPrincipal> generateEffectivePermissionPrincipals(Map<String, Set<Action>> effectivePermissions) {
        // Produces one principal per map entry, pairing the principal's name with its set of
        // actions.
        return effectivePermissions.entrySet().stream()
                .map(e -> EffectivePermissionPrincipal.builder()
                        .principalName(e.getKey())
                        .actions(e.getValue())
                        .build())
                .collect(Collectors.toSet());
    }

    @Nonnull
    private static Set<EffectivePermission> generateEffectivePermissionsResponses(org.jalrenor.access.server.model.v2.permission.EffectivePermissions effectivePermissions) {
        // For each permission, target names, user names and group names are unioned across all of
        // its resources. For example, resources repo{targets a,b; user alice} and build{targets b;
        // group devs} give repositories {a,b}, users {alice} and groups {devs}.
        return effectivePermissions.getPermissions()
                .stream()
                .map(p -> {
                    Set<String> targets = new HashSet<>();
                    Set<String> users = new HashSet<>();
                    Set<String> groups = new HashSet<>();
                    // Expects every resource to have non-null targets, actions, users and groups
                    // maps, because each one is dereferenced without a check.
                    p.getResources().values().forEach(r -> {
                        targets.addAll(r.getTargets().keySet());
                        users.addAll(r.getActions().getUsers().keySet());
                        groups.addAll(r.getActions().getGroups().keySet());
                    });
                    return EffectivePermission.builder()
                            .permissionName(p.getName())
                            .repositories(targets)
                            .users(users)
                            .groups(groups)
                            .build();

                })
                .collect(Collectors.toSet());
    }

    /**
     * Returns false without consulting the project authenticator when user permissions do not
     * apply to the current authentication.
     */
    private boolean isUserProjectAdmin() {
        if (authenticationService.userPermissionsApply()) {
            return projectAdminAuthenticator.isLoggedInProjectAdmin("default");
        }
        return false;
    }

    /**
     * The blank check runs first. Decoding before the XSS check means percent-encoded characters
     * are checked in their decoded form. URLDecoder also turns '+' into a space and throws
     * IllegalArgumentException on a malformed '%' escape.
     */
    private void assertValidField(String fieldValue, String fieldType) {
        ArgUtils.requireNonBlank(fieldValue, "Invalid input, " + fieldType + " cannot be empty");
        UserValidator.validateXSS(URLDecoder.decode(fieldValue, StandardCharsets.UTF_8), fieldType);
    }

    private void assertValidField(String fieldValue, String fieldType, int fieldMaxLength) {
        assertValidField(fieldValue, fieldType);
        // The length check runs after the XSS check and measures the undecoded string. The message
        // says "less than" even though a value of exactly fieldMaxLength characters is allowed.
        ArgUtils.requireMaxLength(fieldValue, fieldMaxLength, fieldType + " must be less than " + fieldMaxLength + " characters");
    }

    private void resourcesXSSValidation(Map<String, Resource> resources) {
        if (resources == null) {
            return;
        }
        // Map keys are resource types and must meet the same 255-character rule as other names.
        resources.keySet().forEach(resourceType -> assertValidField(resourceType, "ResourceType", 255));
        resources.values().forEach(this::assertValidResource);
    }

    /**
     * Only the actions of each resource are checked here. Targets are handled separately by
     * assertNoTargetsInRequest.
     */
    private void resourcesActionsXSSValidation(Map<String, Resource> resourcesActions) {
        if (resourcesActions == null) {
            return;
        }
        resourcesActions.keySet().forEach(resourceType -> assertValidField(resourceType, "ResourceType", 255));
        resourcesActions.values().stream()
                .map(Resource::getActions)
                .forEach(this::assertValidActions);
    }

    private void assertValidResource(Resource resource) {
        ArgUtils.requireNonNull(resource, "Invalid resource, cannot be null");
        resourceXSSValidation(resource);
    }

    private void resourceXSSValidation(Resource resource) {
        assertValidActions(resource.getActions());
        // Null targets are skipped. Otherwise both the target names and every include or exclude
        // pattern are validated.
        if (resource.getTargets() != null) {
            fieldXSSValidation(resource.getTargets().keySet(), "Target");
            fieldXSSValidation(getUnifiedPatterns(resource), "Pattern");
        }
    }

    /**
     * A null actions object, or a null users or groups map, is skipped rather than rejected.
     */
    private void assertValidActions(Actions actions) {
        if (actions != null) {
            if (actions.getUsers() != null) {
                fieldXSSValidation(actions.getUsers().keySet(), "Username");
                // The users map is converted to the service's action model before the super-user
                // check, which only runs when users are present.
                permissionsService.assertNoSuperUser(permissionMapper.toPermissionActionsResponse(actions));
            }
            if (actions.getGroups() != null) {
                fieldXSSValidation(actions.getGroups().keySet(), "GroupName");
            }
        }
    }

    private Set<String> getUnifiedPatterns(Resource resource) {
        return resource.getTargets()
                .values()
                .stream()
                .flatMap(patterns -> unifyPatterns(patterns).stream())
                .collect(Collectors.toSet());
    }

    /**
     * Both null gives an empty set, and one null gives the other set. When both are present,
     * Commons Collections' SetUtils.union returns a read-only view of the two sets.
     */
    private Set<String> unifyPatterns(Patterns patterns) {
        if (patterns.getIncludePatterns() == null && patterns.getExcludePatterns() == null) {
            return Set.of();
        }
        if (patterns.getIncludePatterns() == null) {
            return patterns.getExcludePatterns();
        }
        if (patterns.getExcludePatterns() == null) {
            return patterns.getIncludePatterns();
        }
        return SetUtils.union(patterns.getIncludePatterns(), patterns.getExcludePatterns());


    }

    /**
     * Each value is URL-decoded before its XSS check. An empty set passes without any checks.
     */
    private void fieldXSSValidation(Set<String> fields, String fieldType) {
        fields.forEach(field ->
                UserValidator.validateXSS(URLDecoder.decode(field, StandardCharsets.UTF_8), fieldType)
        );
    }

    private boolean isAdmin(CustomData customData) {
        // A missing key yields null, which parseBoolean treats as false. Only the string "true",
        // in any letter case, marks an admin.
        return Boolean.parseBoolean(customData.toMapOfStrings().get("artifactory_admin"));
    }

    /**
     * Looks up the user's groups once, then keeps only those resource entries where
     * hasManageAction holds for the user name together with the user's groups plus the additional
     * groups. The combined group set is rebuilt for each entry.
     */
    public Map<String, org.jalrenor.access.server.model.v2.permission.Resource> getManagedResources(String username, Set<String> additionalGroups, Map<String, org.jalrenor.access.server.model.v2.permission.Resource> resources) {
        User currentUser = usersService.findByUsername(username);
        List<String> userGroups = groupsService.findUserGroups(currentUser).stream().map(Group::getName).toList();

        return resources.entrySet()
                .stream()
                .filter(entry -> this.hasManageAction(username,
                        Stream.concat(userGroups.stream(), additionalGroups.stream()).collect(Collectors.toSet()), entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private boolean hasManageAction(String username, Set<String> groupNames, org.jalrenor.access.server.model.v2.permission.Resource resource) {
        // A project admin manages every resource, so the per-resource action checks are skipped.
        if (isUserProjectAdmin()) {
            return true;
        }
        org.jalrenor.access.server.model.v2.permission.Actions actions = resource.getActions();
        Map<String, Set<Action>> users = actions.getUsers();
        final var isUserManage = users.containsKey(username) && users.get(username).contains(org.jalrenor.access.common.v2.Action.MANAGE);

        Map<String, Set<Action>> groups = actions.getGroups();
        // Only groups that appear in the resource's groups map are checked. For example, with
        // groups {devs, ops} and resource groups {ops: [MANAGE]}, this is true.
        final var isGroupManage = groupNames.stream().filter(groups::containsKey).anyMatch(groupName -> groups.get(groupName).contains(org.jalrenor.access.common.v2.Action.MANAGE));
        return isUserManage || isGroupManage;
    }
}
