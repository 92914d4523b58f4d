package org.jalrenor.access.server.rest.resource.ui.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.group.GroupsService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The UI's group administration at /ui/groups and /ui/groups_permissions.
 */
class UiGroupsResourceTest extends AccessServerTestBase {

    @Autowired
    private GroupsService groupsService;

    @Test
    void createsListsReadsReplacesAndDeletesGroups() throws Exception {
        if (!groupsService.findByNames(List.of("u18-ops"), false).isEmpty()) {
            groupsService.deleteAnonymous("u18-ops");
        }
        createUser("u18-gus", "Gus-pass1");
        createUser("u18-hal", "Hal-pass1");
        String[] admin = {"Authorization", "Bearer " + serviceAdminToken("router@ui18groups"), "X-Origin-Username", "admin"};
        assertEquals(201, call("POST", "/ui/groups", "{\"groupName\":\"u18-ops\",\"usersInGroup\":[\"u18-gus\"],\"adminPrivileges\":true,"
                + "\"policyViewer\":true,\"manageResources\":true,\"manageWebhook\":true}", admin).status());
        assertEquals(400, call("POST", "/ui/groups", "{\"groupName\":\"" + "g".repeat(65) + "\"}", admin).status());

        JsonNode listed = call("GET", "/ui/groups?filter=u18-op&only_admin=true", null, admin).json().get("groups").get(0);
        assertEquals("u18-ops", listed.get("name").asText());
        assertTrue(listed.get("adminPrivileges").asBoolean());
        assertTrue(call("GET", "/ui/groups/info/admins", null, admin).body().contains("u18-ops"));
        JsonNode ops = call("GET", "/ui/groups/u18-ops", null, admin).json();
        assertEquals("[\"u18-gus\"]", ops.get("usersInGroup").toString());
        assertTrue(ops.get("policyViewer").asBoolean() && ops.get("manageResources").asBoolean() && ops.get("manageWebhook").asBoolean());

        assertEquals(200, call("PUT", "/ui/groups/u18-ops", "{\"description\":\"on call\",\"usersInGroup\":[\"u18-hal\"],\"manageWebhook\":false}", admin).status());
        ops = call("GET", "/ui/groups/u18-ops", null, admin).json();
        assertEquals("[\"u18-hal\"]", ops.get("usersInGroup").toString());
        assertFalse(ops.get("adminPrivileges").asBoolean() || ops.get("manageResources").asBoolean() || ops.get("manageWebhook").asBoolean());
        assertEquals(200, call("POST", "/ui/groups_permissions", "{\"groups\":[\"u18-ops\"]}", admin).status());
        assertEquals(403, call("GET", "/ui/groups/u18-ops", null, "Authorization", admin[1], "X-Origin-Username", "u18-hal").status());

        assertEquals(200, call("DELETE", "/ui/groups", "{\"groupNames\":[\"u18-ops\"]}", admin).status());
        assertEquals(404, call("GET", "/ui/groups/u18-ops", null, admin).status());
        assertTrue(usersService.findByUsername("u18-hal").getGroups().isEmpty());
    }
}
