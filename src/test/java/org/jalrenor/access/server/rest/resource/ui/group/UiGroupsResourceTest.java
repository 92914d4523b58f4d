/*
 * Tests the UI group administration as one flow: create, list, read, replace, check permissions
 * and delete. Every call uses a service admin token together with an X-Origin-Username header
 * naming the UI user on whose behalf it acts. Changing that header alone changes the outcome.
 */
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
        // Removes a group left from an earlier run, so the create below can answer 201.
        if (!groupsService.findByNames(List.of("uiu-ops"), false).isEmpty()) {
            groupsService.deleteAnonymous("uiu-ops");
        }
        createUser("uiu-gus", "Gus-pass1");
        createUser("uiu-hal", "Hal-pass1");
        // The header array pairs the service admin token with the origin user admin.
        String[] admin = {"Authorization", "Bearer " + serviceAdminToken("router@uiugroups"), "X-Origin-Username", "admin"};
        assertEquals(201, call("POST", "/ui/groups", "{\"groupName\":\"uiu-ops\",\"usersInGroup\":[\"uiu-gus\"],\"adminPrivileges\":true,"
                + "\"policyViewer\":true,\"manageResources\":true,\"manageWebhook\":true}", admin).status());
        // A group name of 65 characters is rejected with 400.
        assertEquals(400, call("POST", "/ui/groups", "{\"groupName\":\"" + "g".repeat(65) + "\"}", admin).status());

        // The filter uiu-op matches uiu-ops by part of its name, and only_admin keeps groups with
        // admin privileges.
        JsonNode listed = call("GET", "/ui/groups?filter=uiu-op&only_admin=true", null, admin).json().get("groups").get(0);
        assertEquals("uiu-ops", listed.get("name").asText());
        assertTrue(listed.get("adminPrivileges").asBoolean());
        assertTrue(call("GET", "/ui/groups/info/admins", null, admin).body().contains("uiu-ops"));
        JsonNode ops = call("GET", "/ui/groups/uiu-ops", null, admin).json();
        assertEquals("[\"uiu-gus\"]", ops.get("usersInGroup").toString());
        assertTrue(ops.get("policyViewer").asBoolean() && ops.get("manageResources").asBoolean() && ops.get("manageWebhook").asBoolean());

        // The PUT replaces the group: members become only uiu-hal, and flags not sent fall back to
        // false, so adminPrivileges and manageResources are cleared too.
        assertEquals(200, call("PUT", "/ui/groups/uiu-ops", "{\"description\":\"on call\",\"usersInGroup\":[\"uiu-hal\"],\"manageWebhook\":false}", admin).status());
        ops = call("GET", "/ui/groups/uiu-ops", null, admin).json();
        assertEquals("[\"uiu-hal\"]", ops.get("usersInGroup").toString());
        assertFalse(ops.get("adminPrivileges").asBoolean() || ops.get("manageResources").asBoolean() || ops.get("manageWebhook").asBoolean());
        assertEquals(200, call("POST", "/ui/groups_permissions", "{\"groups\":[\"uiu-ops\"]}", admin).status());
        // The same token with uiu-hal as origin user gets 403, so access is decided by the origin
        // user.
        assertEquals(403, call("GET", "/ui/groups/uiu-ops", null, "Authorization", admin[1], "X-Origin-Username", "uiu-hal").status());

        // Deleting the group also removes it from its members, leaving uiu-hal in no groups.
        assertEquals(200, call("DELETE", "/ui/groups", "{\"groupNames\":[\"uiu-ops\"]}", admin).status());
        assertEquals(404, call("GET", "/ui/groups/uiu-ops", null, admin).status());
        assertTrue(usersService.findByUsername("uiu-hal").getGroups().isEmpty());
    }
}
