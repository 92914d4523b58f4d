/*
 * Keeps projects and resource assignments in memory and serves the project interface from them.
 * Projects are stored by lower-cased key as records holding the entity, the user and group
 * memberships and the project's own roles; resources are stored apart by type key and name,
 * created on first mention in the project "default", and hold their assigned project, environment
 * ids and sharing. Read methods join the two through withResources to build entity views. The
 * public write methods run synchronized on the instance, and upserts check that the users or
 * groups and every role exist before storing; the whole content can be exported to and replaced
 * from a backup.
 */
package org.jalrenor.access.server.service.projects;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.exception.RoleNotFoundException;
import org.jalrenor.access.server.exception.UserNotFoundException;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.jalrenor.access.server.model.project.UserRequestEntity;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * The projects, kept in memory and keyed by lower-cased key.
 */
@Primary
@Service
public class ProjectServiceImpl implements ProjectService {

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * A project with its members and own roles.
     */
    private static final class Project {
        /**
         * Replaced whole by editProjectAttributes, never changed in place here; its key keeps the
         * case it was created with, while the map key is lower-cased.
         */
        private ProjectEntity entity;
        /**
         * Keyed by the exact user or group name, with no case folding; each value holds that
         * member's role list, deduplicated when written through upsert.
         */
        private final Map<String, ProjectMembership> users = new LinkedHashMap<>();
        private final Map<String, ProjectMembership> groups = new LinkedHashMap<>();
        /**
         * Keyed by lower-cased role name, so "Ops" and "ops" are one role; the stored entity keeps
         * the name as given.
         */
        private final Map<String, RoleEntity> roles = new LinkedHashMap<>();

        private Project(ProjectEntity entity) {
            this.entity = entity;
        }
    }

    /**
     * A resource's assignment, environments and sharing.
     */
    private static final class Resource {
        private final ResourceType type;
        private final String name;
        /**
         * Starts as "default"; a move stores the target key lower-cased, and an import stores
         * whatever key the backup holds.
         */
        private String projectKey = DEFAULT_PROJECT_KEY;
        private final Set<String> environments = new LinkedHashSet<>();
        private boolean sharedWithAllProjects;
        /**
         * Read-only flag of the share with all projects; shares with single projects keep their
         * own flags in the map below, keyed by lower-cased project key.
         */
        private boolean sharedReadOnly;
        private final Map<String, Boolean> sharedWithProjects = new LinkedHashMap<>();

        private Resource(ResourceType type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    /**
     * Keyed by lower-cased project key and seeded with "default" by the constructor; deleteProject
     * refuses that key.
     */
    private final Map<String, Project> projects = new ConcurrentHashMap<>();
    /**
     * Keyed by resourceId, so there is one record per type and exact name.
     */
    private final Map<String, Resource> resources = new ConcurrentHashMap<>();
    private final RolesService rolesService;
    private final UsersService usersService;
    private final GroupsService groupsService;
    private final AuthenticationService authenticationService;
    private final AuthorizationService authorizationService;
    private final LegacyLicenseService licenseService;
    private final EnvironmentsService environmentsService;

    public ProjectServiceImpl(RolesService rolesService, UsersService usersService, @Lazy GroupsService groupsService,
                              AuthenticationService authenticationService, AuthorizationService authorizationService,
                              LegacyLicenseService licenseService, @Lazy EnvironmentsService environmentsService) {
        this.rolesService = rolesService;
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.authenticationService = authenticationService;
        this.authorizationService = authorizationService;
        this.licenseService = licenseService;
        this.environmentsService = environmentsService;
        // Seeding "default" lets lookups of that key succeed from the start and gives unassigned
        // resources a project to report.
        projects.put(DEFAULT_PROJECT_KEY, new Project(ProjectEntity.builder().projectKey(DEFAULT_PROJECT_KEY).name("Default").build()));
    }

    @Override
    public synchronized ProjectEntity createProject(ProjectEntity project) {
        if (StringUtils.isBlank(project.getProjectKey()) || StringUtils.isBlank(project.getName())) {
            throw new BadRequestException("Project key and display name are required");
        }
        // A null limit means no cap. The count leaves "default" out: with a limit of 3 and
        // "default" plus three projects, 3 >= 3 refuses a fourth.
        Long limit = licenseService.getMaxTotalProject();
        if (limit != null && getProjectUsed() >= limit) {
            throw new ForbiddenException("The licence allows no more than " + limit + " projects");
        }
        // putIfAbsent on the lower-cased key makes the duplicate test and the insert one step, so
        // "Alpha" and "alpha" conflict with a 409.
        if (projects.putIfAbsent(key(project.getProjectKey()), new Project(project)) != null) {
            throw new ClientErrorException("Project '" + project.getProjectKey() + "' already exists", Response.Status.CONFLICT);
        }
        return withResources(project, false);
    }

    /**
     * An admin gets every project, "default" included; anyone else needs a principal and the
     * Project Admin role in the project, directly or through a group. The list is sorted by stored
     * key in case-sensitive order.
     */
    @Override
    public List<ProjectEntity> getAdministeredProjects() {
        boolean admin = authorizationService.isAdmin();
        Principal principal = authenticationService.getLoggedInPrincipal();
        return projects.values().stream()
                .map(project -> project.entity)
                .filter(project -> admin || (principal != null && isUserProjectAdmin(project.getProjectKey(), principal.getName())))
                .sorted(Comparator.comparing(ProjectEntity::getProjectKey))
                .map(project -> withResources(project, false))
                .toList();
    }

    @Override
    public List<ProjectUserContext> getUserProjectContext() {
        boolean admin = authorizationService.isAdmin();
        Principal principal = authenticationService.getLoggedInPrincipal();
        String username = principal == null ? null : principal.getName();
        // The user's groups are the additional groups of the authentication plus the groups on the
        // user's own record, when one is found.
        Set<String> userGroups = new HashSet<>(authenticationService.additionalGroups());
        if (username != null) {
            usersService.findOptionalUser(username).ifPresent(user -> user.getGroups().forEach(group -> userGroups.add(group.getName())));
        }
        // A project is listed when its user map holds the username or its group map holds one of
        // those group names, whatever the roles, an empty role list included. Example: user "ann"
        // in group "dev", project "p1" with "dev" as Developer: p1 is listed, and projectAdmin is
        // true only if ann or "dev" holds Project Admin there. Admins see every project but
        // "default" and are always marked projectAdmin.
        return projects.values().stream()
                .filter(project -> !DEFAULT_PROJECT_KEY.equals(project.entity.getProjectKey()))
                .filter(project -> admin || (username != null && (project.users.containsKey(username)
                        || userGroups.stream().anyMatch(project.groups::containsKey))))
                .sorted(Comparator.comparing(project -> project.entity.getProjectKey()))
                .map(project -> ProjectUserContext.builder()
                        .name(project.entity.getName())
                        .description(project.entity.getDescription())
                        .projectKey(project.entity.getProjectKey())
                        .storageQuota(project.entity.getStorageQuota())
                        .adminPrivileges(ProjectUserContext.AdminPrivileges.builder()
                                .canManageMembers(project.entity.isProjectAdminCanManageMembers())
                                .canManageResources(project.entity.isProjectAdminCanManageResources())
                                .canIndexResources(project.entity.isProjectAdminCanIndexResources())
                                .projectAdmin(admin || (username != null && isUserProjectAdmin(project.entity.getProjectKey(), username)))
                                .build())
                        .adminMembers(ProjectUserContext.AdminMembers.builder()
                                .users(adminNames(project.users))
                                .groups(adminNames(project.groups))
                                .build())
                        .build())
                .toList();
    }

    /**
     * Names holding Project Admin in any letter case, sorted alphabetically by the tree set.
     */
    private static Set<String> adminNames(Map<String, ProjectMembership> members) {
        return members.entrySet().stream().filter(member -> hasRole(member.getValue(), PROJECT_ADMIN_ROLE))
                .map(Map.Entry::getKey).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Includes "default"; resources are attached before sorting, shared resources left out.
     */
    @Override
    public List<ProjectEntity> getAllProjects() {
        return projects.values().stream()
                .map(project -> withResources(project.entity, false))
                .sorted(Comparator.comparing(ProjectEntity::getProjectKey))
                .toList();
    }

    /**
     * A partial update: each attribute left null keeps the current value, and the project key
     * never changes.
     */
    @Override
    public synchronized ProjectEntity editProjectAttributes(String projectKey, ProjectAttributes attributes) {
        Project project = project(projectKey);
        ProjectEntity current = project.entity;
        StorageQuotaEntity quota = current.getStorageQuota();
        StorageQuotaEntity newQuota = attributes.getStorageQuota();
        // Quota fields merge one by one. Example: a current quota with softLimit 80 and bytes
        // 1000, and a new quota giving only bytes 2000, yields softLimit 80 and bytes 2000; with
        // no current quota the unset fields stay null. A null quota in the attributes keeps the
        // current one as is.
        if (newQuota != null) {
            quota = StorageQuotaEntity.builder()
                    .softLimit(valueOr(newQuota.getSoftLimit(), quota == null ? null : quota.getSoftLimit()))
                    .storageQuotaBytes(valueOr(newQuota.getStorageQuotaBytes(), quota == null ? null : quota.getStorageQuotaBytes()))
                    .disableEmailNotification(valueOr(newQuota.getDisableEmailNotification(), quota == null ? null : quota.getDisableEmailNotification()))
                    .build();
        }
        project.entity = current.toBuilder()
                .name(valueOr(attributes.getDisplayName(), current.getName()))
                .description(valueOr(attributes.getDescription(), current.getDescription()))
                .storageQuota(quota)
                .projectAdminCanManageMembers(valueOr(attributes.getProjectAdminCanManageMembers(), current.isProjectAdminCanManageMembers()))
                .projectAdminCanManageResources(valueOr(attributes.getProjectAdminCanManageResources(), current.isProjectAdminCanManageResources()))
                .projectAdminCanIndexResources(valueOr(attributes.getProjectAdminCanIndexResources(), current.isProjectAdminCanIndexResources()))
                .projectAdminCanManageRemoteRepository(valueOr(attributes.getProjectAdminCanManageRemoteRepository(), current.isProjectAdminCanManageRemoteRepository()))
                .projectAdminCanCreateRemoteRepository(valueOr(attributes.getProjectAdminCanCreateRemoteRepository(), current.isProjectAdminCanCreateRemoteRepository()))
                .projectAdminCanDeleteRemoteRepository(valueOr(attributes.getProjectAdminCanDeleteRemoteRepository(), current.isProjectAdminCanDeleteRemoteRepository()))
                .projectAdminCanCreateLocalRepository(valueOr(attributes.getProjectAdminCanCreateLocalRepository(), current.isProjectAdminCanCreateLocalRepository()))
                .projectAdminCanDeleteLocalRepository(valueOr(attributes.getProjectAdminCanDeleteLocalRepository(), current.isProjectAdminCanDeleteLocalRepository()))
                .projectAdminCanCreateVirtualRepository(valueOr(attributes.getProjectAdminCanCreateVirtualRepository(), current.isProjectAdminCanCreateVirtualRepository()))
                .projectAdminCanDeleteVirtualRepository(valueOr(attributes.getProjectAdminCanDeleteVirtualRepository(), current.isProjectAdminCanDeleteVirtualRepository()))
                .build();
        return withResources(project.entity, false);
    }

    /**
     * Null means "not given", so no attribute can be cleared back to null through this path.
     */
    private static <T> T valueOr(T value, T current) {
        return value == null ? current : value;
    }

    /**
     * The project with its resources and its members.
     */
    @Override
    public synchronized Optional<ProjectEntity> getProject(String projectKey, boolean withSharedResources) {
        // A null key gives an empty result rather than the exception project() throws. The
        // memberships are attached as immutable copies, so callers cannot change the store through
        // them.
        return Optional.ofNullable(projectKey == null ? null : projects.get(key(projectKey)))
                .map(project -> withResources(project.entity, withSharedResources).toBuilder()
                        .users(Map.copyOf(project.users))
                        .groups(Map.copyOf(project.groups))
                        .build());
    }

    @Override
    public synchronized void deleteProject(String projectKey) {
        // "default" is refused in any letter case, with the same not-found exception as a missing
        // project.
        if (DEFAULT_PROJECT_KEY.equalsIgnoreCase(projectKey) || projects.remove(key(projectKey)) == null) {
            throw new ProjectNotFoundException("Could not find project with key `" + projectKey + "`");
        }
        // Resources assigned to the deleted project fall back to "default", matched ignoring case
        // so both lower-cased and imported keys are caught, and every share with it is dropped;
        // its members and own roles go with the removed record.
        resources.values().forEach(resource -> {
            if (resource.projectKey.equalsIgnoreCase(projectKey)) {
                resource.projectKey = DEFAULT_PROJECT_KEY;
            }
            resource.sharedWithProjects.remove(key(projectKey));
        });
    }

    @Override
    public synchronized Map<String, ProjectMembership> getProjectUsers(String projectKey) {
        return Map.copyOf(project(projectKey).users);
    }

    @Override
    public synchronized Map<String, ProjectMembership> getProjectGroups(String projectKey) {
        return Map.copyOf(project(projectKey).groups);
    }

    @Override
    public Optional<ProjectMembership> getProjectUser(String projectKey, String username) {
        // Names match exactly; an unknown project throws ProjectNotFoundException, an unknown
        // member gives empty.
        return Optional.ofNullable(project(projectKey).users.get(username));
    }

    @Override
    public Optional<ProjectMembership> getProjectGroup(String projectKey, String groupName) {
        return Optional.ofNullable(project(projectKey).groups.get(groupName));
    }

    @Override
    public synchronized Map<String, ProjectMembership> upsertProjectUsers(String projectKey, Map<String, ProjectMembership> users) {
        // Every username is checked before anything is written; the first missing one throws and
        // nothing is stored.
        users.keySet().forEach(username -> usersService.findOptionalUser(username)
                .orElseThrow(() -> new UserNotFoundException("User '" + username + "' not found")));
        return upsert(projectKey, users, false);
    }

    @Override
    public synchronized Map<String, ProjectMembership> upsertProjectGroups(String projectKey, Map<String, ProjectMembership> groups) {
        // The group names are checked all at once; any missing one throws before any write.
        if (!groupsService.allExist(groups.keySet())) {
            throw new UserNotFoundException("One or more of the groups was not found");
        }
        return upsert(projectKey, groups, true);
    }

    private Map<String, ProjectMembership> upsert(String projectKey, Map<String, ProjectMembership> members, boolean isGroup) {
        Project project = project(projectKey);
        // Every role of every membership is resolved first; getProjectRole throws
        // RoleNotFoundException for an unknown one, so a bad role leaves all members unwritten.
        members.values().forEach(membership -> membership.getRoles().forEach(role -> getProjectRole(projectKey, role)));
        Map<String, ProjectMembership> stored = isGroup ? project.groups : project.users;
        Map<String, ProjectMembership> result = new LinkedHashMap<>();
        members.forEach((name, membership) -> {
            // The given roles replace the member's whole list instead of merging with it;
            // duplicates are dropped case-sensitively, keeping first-seen order: ["Dev", "Dev",
            // "QA"] is stored as ["Dev", "QA"], while "Dev" and "dev" both stay. Members not named
            // in the input are untouched, and the answer holds only the named ones.
            ProjectMembership roles = ProjectMembership.builder().roles(new ArrayList<>(new LinkedHashSet<>(membership.getRoles()))).build();
            stored.put(name, roles);
            result.put(name, roles);
        });
        return result;
    }

    @Override
    public synchronized void removeMember(String projectKey, String name, boolean isGroup) {
        Project project = project(projectKey);
        // Exact name match; removing a name that is not a member throws NotFoundException.
        if ((isGroup ? project.groups : project.users).remove(name) == null) {
            throw new NotFoundException("'" + name + "' is not a member of project '" + projectKey + "'");
        }
    }

    @Override
    public synchronized void addMember(String projectKey, String name, boolean isGroup, String role) {
        Project project = project(projectKey);
        Map<String, ProjectMembership> members = isGroup ? project.groups : project.users;
        // The role is appended to the current list unless exactly present: ["Dev"] plus "QA" gives
        // ["Dev", "QA"], plus "Dev" again stays ["Dev"]. The write then goes through the upsert
        // methods, so the member's existence and every role are checked as there.
        List<String> roles = new ArrayList<>(Optional.ofNullable(members.get(name)).map(ProjectMembership::getRoles).orElse(List.of()));
        if (!roles.contains(role)) {
            roles.add(role);
        }
        Map<String, ProjectMembership> membership = Map.of(name, ProjectMembership.builder().roles(roles).build());
        if (isGroup) {
            upsertProjectGroups(projectKey, membership);
        } else {
            upsertProjectUsers(projectKey, membership);
        }
    }

    @Override
    public boolean isProjectMember(String projectKey, UserRequestEntity user) {
        // key() lower-cases the key, so projectKey must not be null; an unknown project answers
        // false instead of throwing.
        Project project = projects.get(key(projectKey));
        if (project == null) {
            return false;
        }
        // The direct membership is checked first; role names compare ignoring case, member names
        // exactly.
        if (hasRole(project.users.get(user.getName()), user.getRole())) {
            return true;
        }
        if (!user.isGroupsApply()) {
            return false;
        }
        // Group names come from the user's record, when it exists, and from the request's
        // additional groups, with null read as none; one group holding the role is enough.
        Stream<String> userGroups = usersService.findOptionalUser(user.getName()).stream()
                .flatMap(found -> found.getGroups().stream()).map(UserGroup::getName);
        Collection<String> additionalGroups = user.getAdditionalGroups() == null ? List.of() : user.getAdditionalGroups();
        return Stream.concat(userGroups, additionalGroups.stream()).anyMatch(group -> hasRole(project.groups.get(group), user.getRole()));
    }

    private static boolean hasRole(ProjectMembership membership, String role) {
        return membership != null && membership.getRoles().stream().anyMatch(role::equalsIgnoreCase);
    }

    @Override
    public boolean isUserProjectAdmin(String projectKey, String username) {
        return isUserProjectAdmin(projectKey, username, true);
    }

    @Override
    public boolean isUserProjectAdmin(String projectKey, String username, boolean groupsApply) {
        // The request carries no additional groups, so only the groups on the user's record count
        // here.
        return isProjectMember(projectKey, UserRequestEntity.builder().name(username).role(PROJECT_ADMIN_ROLE).groupsApply(groupsApply).build());
    }

    @Override
    public boolean isGroupProjectAdmin(String projectKey, String groupName) {
        Project project = projects.get(key(projectKey));
        // Only the group's own membership counts.
        return project != null && hasRole(project.groups.get(groupName), PROJECT_ADMIN_ROLE);
    }

    @Override
    public void setIsAdminOfUserDefaultProject(String username, boolean isAdmin) {
        setIsAdminOfDefaultProject(username, false, isAdmin);
    }

    @Override
    public void setIsAdminOfGroupDefaultProject(String groupName, boolean isAdmin) {
        setIsAdminOfDefaultProject(groupName, true, isAdmin);
    }

    private synchronized void setIsAdminOfDefaultProject(String name, boolean isGroup, boolean isAdmin) {
        // Granting goes through addMember, so the user or group and the Project Admin role must
        // resolve.
        if (isAdmin) {
            addMember(DEFAULT_PROJECT_KEY, name, isGroup, PROJECT_ADMIN_ROLE);
            return;
        }
        Project project = project(DEFAULT_PROJECT_KEY);
        Map<String, ProjectMembership> members = isGroup ? project.groups : project.users;
        ProjectMembership membership = members.get(name);
        // Revoking for a non-member does nothing.
        if (membership == null) {
            return;
        }
        // The role is removed in any letter case, and a member left with no role is removed:
        // ["Project Admin", "Dev"] becomes ["Dev"], while ["Project Admin"] drops the member.
        List<String> roles = membership.getRoles().stream().filter(role -> !role.equalsIgnoreCase(PROJECT_ADMIN_ROLE)).toList();
        if (roles.isEmpty()) {
            members.remove(name);
        } else {
            members.put(name, ProjectMembership.builder().roles(roles).build());
        }
    }

    @Override
    public synchronized RoleEntity insertProjectRole(String projectKey, RoleEntity role) {
        Project project = project(projectKey);
        // The project is looked up before the name is checked, so an unknown project throws
        // ProjectNotFoundException first.
        if (StringUtils.isBlank(role.getName())) {
            throw new BadRequestException("Role name is required");
        }
        // A name taken by a global role, or by one of the project's roles in any letter case, is a
        // 409 conflict; stored roles are always typed PROJECT.
        if (rolesService.getRoleAnonymous(role.getName(), false).isPresent() || project.roles.containsKey(key(role.getName()))) {
            throw new ClientErrorException("Role '" + role.getName() + "' already exists", Response.Status.CONFLICT);
        }
        RoleEntity stored = role.toBuilder().type(RoleType.PROJECT).build();
        project.roles.put(key(role.getName()), stored);
        return stored;
    }

    @Override
    public synchronized RoleEntity updateProjectRole(String projectKey, RoleEntity role) {
        Project project = project(projectKey);
        RoleEntity current = project.roles.get(key(role.getName()));
        if (current == null) {
            throw new RoleNotFoundException("Role '" + role.getName() + "' not found in project '" + projectKey + "'");
        }
        // The stored name keeps its first letter case, so updating "ops" for a role created as
        // "Ops" keeps "Ops".
        RoleEntity stored = role.toBuilder().name(current.getName()).type(RoleType.PROJECT).build();
        project.roles.put(key(role.getName()), stored);
        return stored;
    }

    @Override
    public RolesEntity getProjectRoles(String projectKey) {
        Project project = project(projectKey);
        // Global roles come first, then the project's own in insertion order.
        List<RoleEntity> roles = new ArrayList<>(rolesService.getRoles().getRoles());
        roles.addAll(project.roles.values());
        return new RolesEntity(roles);
    }

    @Override
    public RoleEntity getProjectRole(String projectKey, String roleName) {
        // The project's own role is tried first, then a global role of that name; an unknown
        // project throws before either.
        return Optional.ofNullable(project(projectKey).roles.get(key(roleName)))
                .or(() -> rolesService.getRoleAnonymous(roleName, false))
                .orElseThrow(() -> new RoleNotFoundException("Role '" + roleName + "' not found in project '" + projectKey + "'"));
    }

    @Override
    public synchronized void removeProjectScopedRole(String projectKey, String roleName) {
        Project project = project(projectKey);
        if (project.roles.remove(key(roleName)) == null) {
            throw new RoleNotFoundException("Role '" + roleName + "' not found in project '" + projectKey + "'");
        }
        // The removed role is stripped from every user and group, ignoring case; members left with
        // an empty list stay members: ["Ops", "Dev"] becomes ["Dev"], ["Ops"] becomes [] and still
        // lists the project for that user in getUserProjectContext.
        Stream.of(project.users, project.groups).forEach(members -> members.replaceAll((name, membership) -> ProjectMembership.builder()
                .roles(membership.getRoles().stream().filter(role -> !role.equalsIgnoreCase(roleName)).toList()).build()));
    }

    @Override
    public synchronized void moveProjectResource(String projectKey, String resourceName, ResourceType type, boolean force) {
        // Called only to throw ProjectNotFoundException for an unknown target.
        project(projectKey);
        Resource resource = resource(type, resourceName);
        // The move goes ahead when the resource sits in "default", already sits in the target
        // ignoring case, or force is set. Example: a resource in "alpha" moved to "beta" without
        // force gives 409, while a move to "ALPHA" is allowed.
        if (!force && !DEFAULT_PROJECT_KEY.equals(resource.projectKey) && !resource.projectKey.equalsIgnoreCase(projectKey)) {
            throw new ClientErrorException("Resource '" + resourceName + "' is assigned to project '" + resource.projectKey + "'",
                    Response.Status.CONFLICT);
        }
        // Stored lower-cased, which withResources needs, since it compares keys exactly.
        resource.projectKey = key(projectKey);
    }

    @Override
    public Optional<ProjectEntity> getProjectForResource(String resourceTypeKey, String resourceName, boolean withSharedResources) {
        // Looks up without creating, so an unknown resource gives empty; one never moved reports
        // the "default" project.
        return Optional.ofNullable(resources.get(resourceId(ResourceType.fromKey(resourceTypeKey), resourceName)))
                .flatMap(resource -> getProject(resource.projectKey, withSharedResources));
    }

    /**
     * Keeps the id of the environment, one the resource's project can use, found by name.
     *
     * @throws NotFoundException when the project has no environment of that name
     */
    @Override
    public synchronized void attachEnvironmentOnResource(ResourceType type, String resourceName, String environmentName) {
        // The record is created before the lookup, so it exists in "default" even when no
        // environment matches. The environments come from the resource's current project; the
        // first whose name matches ignoring case gives the id, and the set keeps one copy of it.
        Resource resource = resource(type, resourceName);
        String environmentId = environmentsService.getEnvironments(resource.projectKey).stream()
                .filter(environment -> environment.getName().equalsIgnoreCase(environmentName))
                .map(EnvironmentEntity::getId)
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Environment '" + environmentName + "' not found"));
        resource.environments.add(environmentId);
    }

    @Override
    public synchronized void unassignProjectResource(String resourceName, ResourceType type) {
        // Sharing is left as it was.
        resource(type, resourceName).projectKey = DEFAULT_PROJECT_KEY;
    }

    @Override
    public synchronized void shareResourceWithAllProjects(String resourceName, ResourceType type, boolean readOnly) {
        Resource resource = resource(type, resourceName);
        resource.sharedWithAllProjects = true;
        // A second call overwrites the read-only flag.
        resource.sharedReadOnly = readOnly;
    }

    @Override
    public synchronized void unshare(String resourceName, ResourceType type) {
        // Only the share with all projects ends; shares with single projects stay.
        Resource resource = resource(type, resourceName);
        resource.sharedWithAllProjects = false;
        resource.sharedReadOnly = false;
    }

    @Override
    public synchronized void shareResourceWithProject(String resourceName, ResourceType type, String projectKey, boolean readOnly, boolean unshare) {
        // The project must exist even when unsharing. The map keeps one read-only flag per
        // lower-cased key, so sharing again replaces it.
        project(projectKey);
        Resource resource = resource(type, resourceName);
        if (unshare) {
            resource.sharedWithProjects.remove(key(projectKey));
        } else {
            resource.sharedWithProjects.put(key(projectKey), readOnly);
        }
    }

    @Override
    public long getProjectUsed() {
        // Map keys are lower-cased, so this counts every project but "default".
        return projects.keySet().stream().filter(key -> !DEFAULT_PROJECT_KEY.equals(key)).count();
    }

    /**
     * The store's content as an export holds it: the projects, their members and own roles (by
     * project key), and the resources.
     */
    @Value
    public static class ProjectsBackup {
        /**
         * Entities as stored; the maps below are keyed by lower-cased project key, and roles hold
         * each project's own roles only.
         */
        List<ProjectEntity> projects;
        Map<String, Map<String, ProjectMembership>> users;
        Map<String, Map<String, ProjectMembership>> groups;
        Map<String, List<RoleEntity>> roles;
        List<ResourceBackup> resources;
    }

    /**
     * A resource's assignment, environments and sharing (read-only or not, by project key).
     */
    @Value
    public static class ResourceBackup {
        ResourceType type;
        String name;
        String projectKey;
        List<String> environments;
        boolean sharedWithAllProjects;
        boolean sharedReadOnly;
        /**
         * Read-only flag per lower-cased project key.
         */
        Map<String, Boolean> sharedWithProjects;
    }

    /**
     * Member, role and resource collections are copied, so later writes to the store do not reach
     * the backup; the entity objects themselves are placed as they are.
     */
    public synchronized ProjectsBackup exportProjects() {
        Map<String, Map<String, ProjectMembership>> users = new LinkedHashMap<>();
        Map<String, Map<String, ProjectMembership>> groups = new LinkedHashMap<>();
        Map<String, List<RoleEntity>> roles = new LinkedHashMap<>();
        projects.forEach((key, project) -> {
            users.put(key, new LinkedHashMap<>(project.users));
            groups.put(key, new LinkedHashMap<>(project.groups));
            roles.put(key, new ArrayList<>(project.roles.values()));
        });
        return new ProjectsBackup(projects.values().stream().map(project -> project.entity).toList(), users, groups, roles,
                resources.values().stream().map(resource -> new ResourceBackup(resource.type, resource.name, resource.projectKey,
                        new ArrayList<>(resource.environments), resource.sharedWithAllProjects, resource.sharedReadOnly,
                        new LinkedHashMap<>(resource.sharedWithProjects))).toList());
    }

    /**
     * Replaces the store's content with an export's.
     */
    public synchronized void importProjects(ProjectsBackup backup) {
        // Clearing first means nothing of the old content survives, and "default" exists
        // afterwards only if the backup holds it.
        projects.clear();
        resources.clear();
        backup.getProjects().forEach(entity -> {
            // Memberships and roles are found under the lower-cased entity key, which is how
            // exportProjects keyed them; roles are re-keyed by lower-cased name.
            String key = key(entity.getProjectKey());
            Project project = new Project(entity);
            project.users.putAll(backup.getUsers().getOrDefault(key, Map.of()));
            project.groups.putAll(backup.getGroups().getOrDefault(key, Map.of()));
            backup.getRoles().getOrDefault(key, List.of()).forEach(role -> project.roles.put(key(role.getName()), role));
            projects.put(key, project);
        });
        backup.getResources().forEach(exported -> {
            Resource resource = new Resource(exported.getType(), exported.getName());
            // The exported project key is kept exactly as written, without lower-casing.
            resource.projectKey = exported.getProjectKey();
            resource.environments.addAll(exported.getEnvironments());
            resource.sharedWithAllProjects = exported.isSharedWithAllProjects();
            resource.sharedReadOnly = exported.isSharedReadOnly();
            resource.sharedWithProjects.putAll(exported.getSharedWithProjects());
            resources.put(resourceId(resource.type, resource.name), resource);
        });
    }

    private Project project(String projectKey) {
        // A null key throws ProjectNotFoundException like a missing one, instead of failing in
        // key().
        Project project = projectKey == null ? null : projects.get(key(projectKey));
        if (project == null) {
            throw new ProjectNotFoundException("Could not find project with key `" + projectKey + "`");
        }
        return project;
    }

    private Resource resource(ResourceType type, String name) {
        // Creates the record on first mention, assigned to "default" and unshared; the move,
        // unassign, share and attach methods all reach records through here.
        return resources.computeIfAbsent(resourceId(type, name), id -> new Resource(type, name));
    }

    private static String resourceId(ResourceType type, String name) {
        // The type's key, a slash, then the name as given, so one name under two types makes two
        // records.
        return type.getKey() + "/" + name;
    }

    private static String key(String value) {
        // Lower-cases with the JVM's default locale.
        return value.toLowerCase();
    }

    /**
     * The project with its assigned resources, and, when asked, those shared with it.
     */
    private synchronized ProjectEntity withResources(ProjectEntity project, boolean withSharedResources) {
        // Assigned resources match the lower-cased key exactly; shared ones, when asked, are those
        // shared with all projects or with this key. Resources are sorted by name and grouped by
        // type key in first-seen order. A resource counts as read-only when its all-projects share
        // is read-only or this project's own share is: shared with all read-write and with "p1"
        // read-only, it reads read-only for "p1".
        String projectKey = key(project.getProjectKey());
        Map<String, Map<String, ProjectResourceEntity>> byType = new LinkedHashMap<>();
        resources.values().stream()
                .filter(resource -> resource.projectKey.equals(projectKey) || (withSharedResources
                        && (resource.sharedWithAllProjects || resource.sharedWithProjects.containsKey(projectKey))))
                .sorted(Comparator.comparing(resource -> resource.name))
                .forEach(resource -> byType.computeIfAbsent(resource.type.getKey(), type -> new LinkedHashMap<>())
                        .put(resource.name, ProjectResourceEntity.builder()
                                .resourceName(resource.name)
                                .sharedWithAllProjects(resource.sharedWithAllProjects)
                                .sharedReadOnly(resource.sharedReadOnly || Boolean.TRUE.equals(resource.sharedWithProjects.get(projectKey)))
                                .sharedWithProjects(new LinkedHashSet<>(resource.sharedWithProjects.keySet()))
                                .environments(new HashSet<>(resource.environments))
                                .build()));
        // Type keys are unique after grouping, so the merge function never picks; the
        // LinkedHashMap keeps their order.
        Map<String, ProjectResourcesEntity> projectResources = byType.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> ProjectResourcesEntity.builder().resources(entry.getValue()).build(), (a, b) -> a, LinkedHashMap::new));
        return project.toBuilder().resources(projectResources).build();
    }
}
