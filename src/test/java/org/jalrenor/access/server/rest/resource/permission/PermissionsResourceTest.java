/*
 * Drives the legacy /v1/permissions API over HTTP, mostly with a service-admin bearer renewed
 * before each test. permission deletes and recreates a permission from JSON fragments, so actions
 * and customData must be valid JSON text. ids reads permission ids from a reply in order.
 * userInGroup sets up users and groups through the services directly instead of over HTTP. One
 * test flips a shared configuration flag and restores it in a finally block so later tests see it
 * off; another reads the v2 permission store after an export.
 */
package org.jalrenor.access.server.rest.resource.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.user.UserSpec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class PermissionsResourceTest extends AccessServerTestBase {

    /**
     * Live configuration whose permissions flag one test flips at runtime.
     */
    @Autowired
    private AccessInternalConfigurationService configurationService;
    /**
     * Used by userInGroup to find and create groups without going through HTTP.
     */
    @Autowired
    private GroupsService groupsService;
    /**
     * Used to read the v2 store after export_legacy.
     */
    @Autowired
    private PermissionsService permissionsService;

    /**
     * Header name and value pairs built by bearer, passed straight to call as its trailing
     * arguments.
     */
    private String[] service;

    @BeforeEach
    void serviceAdmin() throws Exception {
        service = bearer(serviceAdminToken("router@permissions"));
    }

    /**
     * Creates the legacy permission anew; actions as the JSON of its actions member.
     */
    private void permission(String id, String resourceType, String displayName, String actions, String customData) throws Exception {
        // Any earlier permission with this id is deleted first, ignoring the status, so the 201
        // holds on reruns.
        call("DELETE", "/v1/permissions/" + id, null, service);
        Answer created = call("POST", "/v1/permissions", "{\"id\":\"" + id + "\",\"display_name\":\"" + displayName
                + "\",\"service_id\":\"artifactory@perm\",\"resource_type\":\"" + resourceType + "\",\"custom_data\":" + customData
                + ",\"actions\":" + actions + "}", service);
        assertEquals(201, created.status(), created.body());
    }

    /**
     * Ids come back in the order of the reply's permissions array; a reply without that member
     * throws a NullPointerException.
     */
    private static List<String> ids(Answer answer) throws Exception {
        return StreamSupport.stream(answer.json().get("permissions").spliterator(), false).map(permission -> permission.get("id").asText()).toList();
    }

    /**
     * Creates the group only when it is missing, and replaces any earlier user of that name, so
     * each run gets the same user, group and password.
     */
    private void userInGroup(String username, String group) {
        if (groupsService.findByNames(List.of(group), false).isEmpty()) {
            groupsService.createGroupWithUsers(GroupSpec.builder().name(group).build(), Set.of());
        }
        usersService.findOptionalUser(username).ifPresent(user -> usersService.deleteAnonymous(username));
        usersService.createAnonymous(UserSpec.builder().username(username).password("Pass-word1").groups(Set.of(group)).build(), true);
    }

    @Test
    void createsReadsReplacesAndDeletesLegacyPermissions() throws Exception {
        permission("perm-libs", "repo", "perm-libs-local", "{\"user_actions\":{\"Ann\":[\"READ\"]},\"group_actions\":{\"perm-readers\":[\"READ\",\"WRITE\"]}}", "{}");
        // No id is given, and a second permission with the same display_name and resource_type is
        // refused with 409.
        assertEquals(409, call("POST", "/v1/permissions", "{\"display_name\":\"perm-libs-local\",\"resource_type\":\"repo\"}", service).status());

        JsonNode read = call("GET", "/v1/permissions/perm-libs", null, service).json();
        assertEquals("perm-libs-local", read.get("display_name").asText());
        assertEquals("artifactory@perm", read.get("service_id").asText());
        assertEquals("[\"READ\"]", read.get("actions").get("user_actions").get("ann").toString());
        // The same permission can be found by resource type and display name, with or without its
        // service_id.
        assertEquals("perm-libs", call("GET", "/v1/permissions/resource_type/repo/display_name/perm-libs-local", null, service).json().get("id").asText());
        assertEquals(200, call("GET", "/v1/permissions/service_id/artifactory@perm/resource_type/repo/display_name/perm-libs-local", null, service).status());

        // PUT by display name replaces the actions whole: the user actions lose ann, while
        // display_name stays.
        Answer byDisplayName = call("PUT", "/v1/permissions/resource_type/repo/display_name/perm-libs-local",
                "{\"actions\":{\"group_actions\":{\"perm-readers\":[\"READ\"]}}}", service);
        assertEquals(200, byDisplayName.status(), byDisplayName.body());
        assertEquals("perm-libs-local", byDisplayName.json().get("display_name").asText());
        assertFalse(byDisplayName.json().get("actions").get("user_actions").has("ann"));

        // A PUT by id succeeds whether or not the body repeats the id, and the display name
        // becomes perm-libs-release.
        assertEquals(200, call("PUT", "/v1/permissions/perm-libs", "{\"display_name\":\"perm-libs-release\",\"resource_type\":\"repo\"}", service).status());
        Answer renamed = call("PUT", "/v1/permissions/perm-libs", "{\"id\":\"perm-libs\",\"display_name\":\"perm-libs-release\",\"resource_type\":\"repo\"}", service);
        assertEquals("perm-libs-release", renamed.json().get("display_name").asText());
        // Deleting by resource type and the new display name removes the permission, and a GET by
        // its id then gives 404.
        assertEquals(204, call("DELETE", "/v1/permissions/resource_type/repo/display_name/perm-libs-release", null, service).status());
        assertEquals(404, call("GET", "/v1/permissions/perm-libs", null, service).status());
    }

    @Test
    void patchMergesIntoTheStoredPermission() throws Exception {
        permission("perm-patched", "application", "perm-app", "{\"user_actions\":{\"ann\":[\"READ\"]}}", "{\"team\":\"blue\"}");
        // PATCH merges: team, set to null, is dropped from custom_data, and owner is added.
        // Actions and resource_type, absent from the patch, keep their stored values.
        Answer patched = call("PATCH", "/v1/permissions/perm-patched", "{\"display_name\":\"perm-app-renamed\",\"custom_data\":{\"team\":null,\"owner\":\"ann\"}}", service);
        assertEquals(200, patched.status(), patched.body());
        assertEquals("perm-app-renamed", patched.json().get("display_name").asText());
        assertEquals("{\"owner\":\"ann\"}", patched.json().get("custom_data").toString());
        assertEquals("[\"READ\"]", patched.json().get("actions").get("user_actions").get("ann").toString());
        assertEquals("application", patched.json().get("resource_type").asText());
    }

    @Test
    void unknownPermissionOrResourceTypeIsRefused() throws Exception {
        assertEquals(404, call("GET", "/v1/permissions/perm-nothing", null, service).status());
        assertEquals(404, call("DELETE", "/v1/permissions/perm-nothing", null, service).status());
        assertEquals(404, call("PATCH", "/v1/permissions/perm-nothing", "{}", service).status());
        assertEquals(404, call("GET", "/v1/permissions/resource_type/repo/display_name/perm-nothing", null, service).status());
        // An unknown resource_type filter is an error (400), not an empty list.
        assertEquals(400, call("GET", "/v1/permissions?resource_type=nothing", null, service).status());
    }

    @Test
    void onlyAServiceAdminUnlessAdminsOfTheDefaultProjectAreAllowed() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        createUser("perm-pia", "Pia-pass1");
        // With no token the call gets 401, and a platform admin gets 403 until the
        // allowAdminAccess flag is set. The flag is changed on the shared configuration object, so
        // the finally block puts it back.
        assertEquals(401, call("GET", "/v1/permissions", null).status());
        assertEquals(403, call("GET", "/v1/permissions", null, bearer(admin)).status());
        configurationService.getConfiguration().getPermissions().setAllowAdminAccessToPermissionsV1Api(true);
        try {
            // With the flag on, the admin can list permissions, an ordinary user still gets 403,
            // and roles/refresh stays refused for the admin.
            assertEquals(200, call("GET", "/v1/permissions", null, bearer(admin)).status());
            assertEquals(403, call("GET", "/v1/permissions", null, bearer(tokenOf("perm-pia", "Pia-pass1", "{}"))).status());
            assertEquals(403, call("GET", "/v1/permissions/roles/refresh", null, bearer(admin)).status());
        } finally {
            configurationService.getConfiguration().getPermissions().setAllowAdminAccessToPermissionsV1Api(false);
        }
    }

    @Test
    void findsPermissionsByResourceTypeAndPrincipal() throws Exception {
        permission("perm-q-repo", "repo", "perm-q-libs", "{\"group_actions\":{\"perm-q-readers\":[\"READ\"]}}", "{}");
        permission("perm-q-app", "application", "perm-q-app", "{\"user_actions\":{\"quinn\":[\"WRITE\"]}}", "{}");
        // last_updated returns a bare number. The final check uses >= so that a timestamp
        // unchanged within its precision still passes.
        long before = Long.parseLong(call("GET", "/v1/permissions/last_updated", null, service).body());

        JsonNode applications = call("GET", "/v1/permissions?resource_type=application", null, service).json().get("permissions");
        // Every permission returned for resource_type application has that type.
        assertTrue(StreamSupport.stream(applications.spliterator(), false).allMatch(permission -> permission.get("resource_type").asText().equals("application")));
        assertTrue(ids(call("GET", "/v1/permissions?resource_type=application", null, service)).contains("perm-q-app"));

        // Results are narrowed to perm-q ids because other stored permissions may also match. READ
        // through the group finds only the repo permission; WRITE finds neither.
        String byGroup = "{\"action\":\"READ\",\"user_name\":\"quinn\",\"groups_names\":[\"perm-q-readers\"]}";
        assertEquals(List.of("perm-q-repo"), ids(call("POST", "/v1/permissions/resource_type/repo", byGroup, service)).stream().filter(id -> id.startsWith("perm-q")).toList());
        assertTrue(ids(call("POST", "/v1/permissions/resource_type/repo", byGroup.replace("READ", "WRITE"), service)).stream().noneMatch(id -> id.startsWith("perm-q")));

        // Asking for Quinn finds the permission granted to quinn, so user names match regardless
        // of case. The repo permission is granted only through a group and is left out.
        List<String> byUser = ids(call("POST", "/v1/permissions/principal", "{\"user_names\":[\"Quinn\"]}", service));
        assertTrue(byUser.contains("perm-q-app") && !byUser.contains("perm-q-repo"));

        call("DELETE", "/v1/permissions/perm-q-app", null, service);
        assertTrue(Long.parseLong(call("GET", "/v1/permissions/last_updated", null, service).body()) >= before);
    }

    @Test
    void internalQueriesLeaveOutProjectPermissionsWithoutRepositories() throws Exception {
        // Both permissions carry a project_key, but only the second lists repo_keys. The plain
        // query returns both, while internal=true leaves out the one without repositories.
        permission("perm-project-empty", "repo", "perm-project-empty", "{\"group_actions\":{\"perm-devs\":[\"READ\"]}}", "{\"project_key\":\"permproj\"}");
        permission("perm-project-libs", "repo", "perm-project-libs", "{\"group_actions\":{\"perm-devs\":[\"READ\"]}}",
                "{\"project_key\":\"permproj\",\"repo_keys\":\"permproj-libs\"}");
        String query = "{\"user_name\":\"nobody\",\"groups_names\":[\"perm-devs\"]}";
        assertEquals(List.of("perm-project-empty", "perm-project-libs"), ids(call("POST", "/v1/permissions/resource_type/repo", query, service)));
        assertEquals(List.of("perm-project-libs"), ids(call("POST", "/v1/permissions/resource_type/repo?internal=true", query, service)));
    }

    @Test
    void refreshesRolesAndExportsLegacyPermissions() throws Exception {
        // Roles can be refreshed by the service admin, answering 204 with no body.
        assertEquals(204, call("GET", "/v1/permissions/roles/refresh", null, service).status());

        permission("perm-exported", "repo", "perm-exported-libs", "{\"user_actions\":{\"ann\":[\"READ\",\"WRITE\"]}}", "{}");
        // Export copies the legacy permission into the v2 store, with its target keyed by display
        // name and both of ann's actions. Exporting a second time also returns 204.
        assertEquals(204, call("POST", "/v1/permissions/export_legacy", null, service).status());
        var exported = permissionsService.findPermissionResourceByNameAndResourceType("perm-exported", "repo");
        assertEquals(Set.of("perm-exported-libs"), exported.getTargets().keySet());
        assertEquals(2, exported.getActions().getUsers().get("ann").size());
        assertEquals(204, call("POST", "/v1/permissions/export_legacy", null, service).status());
    }

    @Test
    void anActionGivenToAGroupTakesEffectForItsMembers() throws Exception {
        // One user belongs to perm-deployers and the other has no group; only the group receives
        // WRITE on the repo permission.
        userInGroup("perm-dora", "perm-deployers");
        createUser("perm-eve", "Pass-word1");
        permission("perm-deploy", "repo", "perm-deploy-libs", "{\"group_actions\":{\"perm-deployers\":[\"WRITE\"]}}", "{}");

        // The login reply shows canDeploy, coming from the group's WRITE, and no canManage.
        JsonNode dora = call("GET", "/v2/authentication/login", null, bearer(tokenOf("perm-dora", "Pass-word1", "{}"))).json();
        assertTrue(dora.get("canDeploy").asBoolean());
        assertFalse(dora.get("canManage").asBoolean());
        assertFalse(call("GET", "/v2/authentication/login", null, bearer(tokenOf("perm-eve", "Pass-word1", "{}"))).json().get("canDeploy").asBoolean());

        // Once the permission is deleted, a fresh login for the same user shows canDeploy false.
        call("DELETE", "/v1/permissions/perm-deploy", null, service);
        assertFalse(call("GET", "/v2/authentication/login", null, bearer(tokenOf("perm-dora", "Pass-word1", "{}"))).json().get("canDeploy").asBoolean());
    }
}
