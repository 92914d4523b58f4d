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

    @Autowired
    private AccessInternalConfigurationService configurationService;
    @Autowired
    private GroupsService groupsService;
    @Autowired
    private PermissionsService permissionsService;

    private String[] service;

    @BeforeEach
    void serviceAdmin() throws Exception {
        service = bearer(serviceAdminToken("router@permissions"));
    }

    /**
     * Creates the legacy permission anew; actions as the JSON of its actions member.
     */
    private void permission(String id, String resourceType, String displayName, String actions, String customData) throws Exception {
        call("DELETE", "/v1/permissions/" + id, null, service);
        Answer created = call("POST", "/v1/permissions", "{\"id\":\"" + id + "\",\"display_name\":\"" + displayName
                + "\",\"service_id\":\"artifactory@p6\",\"resource_type\":\"" + resourceType + "\",\"custom_data\":" + customData
                + ",\"actions\":" + actions + "}", service);
        assertEquals(201, created.status(), created.body());
    }

    private static List<String> ids(Answer answer) throws Exception {
        return StreamSupport.stream(answer.json().get("permissions").spliterator(), false).map(permission -> permission.get("id").asText()).toList();
    }

    private void userInGroup(String username, String group) {
        if (groupsService.findByNames(List.of(group), false).isEmpty()) {
            groupsService.createGroupWithUsers(GroupSpec.builder().name(group).build(), Set.of());
        }
        usersService.findOptionalUser(username).ifPresent(user -> usersService.deleteAnonymous(username));
        usersService.createAnonymous(UserSpec.builder().username(username).password("Pass-word1").groups(Set.of(group)).build(), true);
    }

    @Test
    void createsReadsReplacesAndDeletesLegacyPermissions() throws Exception {
        permission("p6-libs", "repo", "p6-libs-local", "{\"user_actions\":{\"Ann\":[\"READ\"]},\"group_actions\":{\"p6-readers\":[\"READ\",\"WRITE\"]}}", "{}");
        assertEquals(409, call("POST", "/v1/permissions", "{\"display_name\":\"p6-libs-local\",\"resource_type\":\"repo\"}", service).status());

        JsonNode read = call("GET", "/v1/permissions/p6-libs", null, service).json();
        assertEquals("p6-libs-local", read.get("display_name").asText());
        assertEquals("artifactory@p6", read.get("service_id").asText());
        assertEquals("[\"READ\"]", read.get("actions").get("user_actions").get("ann").toString());
        assertEquals("p6-libs", call("GET", "/v1/permissions/resource_type/repo/display_name/p6-libs-local", null, service).json().get("id").asText());
        assertEquals(200, call("GET", "/v1/permissions/service_id/artifactory@p6/resource_type/repo/display_name/p6-libs-local", null, service).status());

        Answer byDisplayName = call("PUT", "/v1/permissions/resource_type/repo/display_name/p6-libs-local",
                "{\"actions\":{\"group_actions\":{\"p6-readers\":[\"READ\"]}}}", service);
        assertEquals(200, byDisplayName.status(), byDisplayName.body());
        assertEquals("p6-libs-local", byDisplayName.json().get("display_name").asText());
        assertFalse(byDisplayName.json().get("actions").get("user_actions").has("ann"));

        assertEquals(200, call("PUT", "/v1/permissions/p6-libs", "{\"display_name\":\"p6-libs-release\",\"resource_type\":\"repo\"}", service).status());
        Answer renamed = call("PUT", "/v1/permissions/p6-libs", "{\"id\":\"p6-libs\",\"display_name\":\"p6-libs-release\",\"resource_type\":\"repo\"}", service);
        assertEquals("p6-libs-release", renamed.json().get("display_name").asText());
        assertEquals(204, call("DELETE", "/v1/permissions/resource_type/repo/display_name/p6-libs-release", null, service).status());
        assertEquals(404, call("GET", "/v1/permissions/p6-libs", null, service).status());
    }

    @Test
    void patchMergesIntoTheStoredPermission() throws Exception {
        permission("p6-patched", "application", "p6-app", "{\"user_actions\":{\"ann\":[\"READ\"]}}", "{\"team\":\"blue\"}");
        Answer patched = call("PATCH", "/v1/permissions/p6-patched", "{\"display_name\":\"p6-app-renamed\",\"custom_data\":{\"team\":null,\"owner\":\"ann\"}}", service);
        assertEquals(200, patched.status(), patched.body());
        assertEquals("p6-app-renamed", patched.json().get("display_name").asText());
        assertEquals("{\"owner\":\"ann\"}", patched.json().get("custom_data").toString());
        assertEquals("[\"READ\"]", patched.json().get("actions").get("user_actions").get("ann").toString());
        assertEquals("application", patched.json().get("resource_type").asText());
    }

    @Test
    void unknownPermissionOrResourceTypeIsRefused() throws Exception {
        assertEquals(404, call("GET", "/v1/permissions/p6-nothing", null, service).status());
        assertEquals(404, call("DELETE", "/v1/permissions/p6-nothing", null, service).status());
        assertEquals(404, call("PATCH", "/v1/permissions/p6-nothing", "{}", service).status());
        assertEquals(404, call("GET", "/v1/permissions/resource_type/repo/display_name/p6-nothing", null, service).status());
        assertEquals(400, call("GET", "/v1/permissions?resource_type=nothing", null, service).status());
    }

    @Test
    void onlyAServiceAdminUnlessAdminsOfTheDefaultProjectAreAllowed() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        createUser("p6-pia", "Pia-pass1");
        assertEquals(401, call("GET", "/v1/permissions", null).status());
        assertEquals(403, call("GET", "/v1/permissions", null, bearer(admin)).status());
        configurationService.getConfiguration().getPermissions().setAllowAdminAccessToPermissionsV1Api(true);
        try {
            assertEquals(200, call("GET", "/v1/permissions", null, bearer(admin)).status());
            assertEquals(403, call("GET", "/v1/permissions", null, bearer(tokenOf("p6-pia", "Pia-pass1", "{}"))).status());
            assertEquals(403, call("GET", "/v1/permissions/roles/refresh", null, bearer(admin)).status());
        } finally {
            configurationService.getConfiguration().getPermissions().setAllowAdminAccessToPermissionsV1Api(false);
        }
    }

    @Test
    void findsPermissionsByResourceTypeAndPrincipal() throws Exception {
        permission("p6-q-repo", "repo", "p6-q-libs", "{\"group_actions\":{\"p6-q-readers\":[\"READ\"]}}", "{}");
        permission("p6-q-app", "application", "p6-q-app", "{\"user_actions\":{\"quinn\":[\"WRITE\"]}}", "{}");
        long before = Long.parseLong(call("GET", "/v1/permissions/last_updated", null, service).body());

        JsonNode applications = call("GET", "/v1/permissions?resource_type=application", null, service).json().get("permissions");
        assertTrue(StreamSupport.stream(applications.spliterator(), false).allMatch(permission -> permission.get("resource_type").asText().equals("application")));
        assertTrue(ids(call("GET", "/v1/permissions?resource_type=application", null, service)).contains("p6-q-app"));

        String byGroup = "{\"action\":\"READ\",\"user_name\":\"quinn\",\"groups_names\":[\"p6-q-readers\"]}";
        assertEquals(List.of("p6-q-repo"), ids(call("POST", "/v1/permissions/resource_type/repo", byGroup, service)).stream().filter(id -> id.startsWith("p6-q")).toList());
        assertTrue(ids(call("POST", "/v1/permissions/resource_type/repo", byGroup.replace("READ", "WRITE"), service)).stream().noneMatch(id -> id.startsWith("p6-q")));

        List<String> byUser = ids(call("POST", "/v1/permissions/principal", "{\"user_names\":[\"Quinn\"]}", service));
        assertTrue(byUser.contains("p6-q-app") && !byUser.contains("p6-q-repo"));

        call("DELETE", "/v1/permissions/p6-q-app", null, service);
        assertTrue(Long.parseLong(call("GET", "/v1/permissions/last_updated", null, service).body()) >= before);
    }

    @Test
    void internalQueriesLeaveOutProjectPermissionsWithoutRepositories() throws Exception {
        permission("p6-project-empty", "repo", "p6-project-empty", "{\"group_actions\":{\"p6-devs\":[\"READ\"]}}", "{\"project_key\":\"p6proj\"}");
        permission("p6-project-libs", "repo", "p6-project-libs", "{\"group_actions\":{\"p6-devs\":[\"READ\"]}}",
                "{\"project_key\":\"p6proj\",\"repo_keys\":\"p6proj-libs\"}");
        String query = "{\"user_name\":\"nobody\",\"groups_names\":[\"p6-devs\"]}";
        assertEquals(List.of("p6-project-empty", "p6-project-libs"), ids(call("POST", "/v1/permissions/resource_type/repo", query, service)));
        assertEquals(List.of("p6-project-libs"), ids(call("POST", "/v1/permissions/resource_type/repo?internal=true", query, service)));
    }

    @Test
    void refreshesRolesAndExportsLegacyPermissions() throws Exception {
        assertEquals(204, call("GET", "/v1/permissions/roles/refresh", null, service).status());

        permission("p6-exported", "repo", "p6-exported-libs", "{\"user_actions\":{\"ann\":[\"READ\",\"WRITE\"]}}", "{}");
        assertEquals(204, call("POST", "/v1/permissions/export_legacy", null, service).status());
        var exported = permissionsService.findPermissionResourceByNameAndResourceType("p6-exported", "repo");
        assertEquals(Set.of("p6-exported-libs"), exported.getTargets().keySet());
        assertEquals(2, exported.getActions().getUsers().get("ann").size());
        assertEquals(204, call("POST", "/v1/permissions/export_legacy", null, service).status());
    }

    @Test
    void anActionGivenToAGroupTakesEffectForItsMembers() throws Exception {
        userInGroup("p6-dora", "p6-deployers");
        createUser("p6-eve", "Pass-word1");
        permission("p6-deploy", "repo", "p6-deploy-libs", "{\"group_actions\":{\"p6-deployers\":[\"WRITE\"]}}", "{}");

        JsonNode dora = call("GET", "/v2/authentication/login", null, bearer(tokenOf("p6-dora", "Pass-word1", "{}"))).json();
        assertTrue(dora.get("canDeploy").asBoolean());
        assertFalse(dora.get("canManage").asBoolean());
        assertFalse(call("GET", "/v2/authentication/login", null, bearer(tokenOf("p6-eve", "Pass-word1", "{}"))).json().get("canDeploy").asBoolean());

        call("DELETE", "/v1/permissions/p6-deploy", null, service);
        assertFalse(call("GET", "/v2/authentication/login", null, bearer(tokenOf("p6-dora", "Pass-word1", "{}"))).json().get("canDeploy").asBoolean());
    }
}
