/*
 * Takes a custom role through create, read, update, list and delete on /ui/roles, acting as admin
 * through a service-admin token and X-Origin-Username, and checks the status of each step.
 */
package org.jalrenor.access.server.rest.resource.ui.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class UiRolesResourceTest extends AccessServerTestBase {

    @Test
    void createsReadsUpdatesListsAndDeletesRoles() throws Exception {
        String service = serviceAdminToken("router@uipr");
        String[] admin = {"Authorization", "Bearer " + service, "X-Origin-Username", "admin"};
        // Removes a role left from an earlier run; the status isn't checked because the role may
        // not exist.
        call("DELETE", "/ui/roles/uip-role", null, admin);
        Answer created = call("POST", "/ui/roles", "{\"name\":\"uip-role\",\"description\":\"reads\",\"type\":\"CUSTOM\",\"environments\":[\"DEV\"],\"actions\":[\"READ_MODEL_ML\"]}", admin);
        assertEquals(201, created.status(), created.body());
        // A second create with the same name gives 409, even when the body holds only the name.
        assertEquals(409, call("POST", "/ui/roles", "{\"name\":\"uip-role\"}", admin).status());

        JsonNode role = call("GET", "/ui/roles/uip-role", null, admin).json();
        assertEquals("[\"DEV\"]", role.get("environments").toString());
        assertEquals("[\"READ_MODEL_ML\"]", role.get("actions").toString());

        // The update replaces environments and actions, so DEV becomes PROD on the next read.
        Answer updated = call("PUT", "/ui/roles/uip-role", "{\"description\":\"writes\",\"environments\":[\"PROD\"],\"actions\":[\"DEPLOY_MODEL_ML\"]}", admin);
        assertEquals(200, updated.status(), updated.body());
        assertEquals("[\"PROD\"]", call("GET", "/ui/roles/uip-role", null, admin).json().get("environments").toString());
        assertTrue(call("GET", "/ui/roles", null, admin).body().contains("\"name\":\"uip-role\""));

        assertEquals(204, call("DELETE", "/ui/roles/uip-role", null, admin).status());
        assertEquals(404, call("GET", "/ui/roles/uip-role", null, admin).status());
        // The same admin calling with a plain token of its own, without the service-admin token
        // and origin header, gets 403.
        assertEquals(403, call("PUT", "/ui/roles/uip-role", "{}", bearer(tokenOf("admin", "password", "{}"))).status());
    }
}
