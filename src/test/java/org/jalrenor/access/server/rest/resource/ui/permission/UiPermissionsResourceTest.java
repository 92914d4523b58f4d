/*
 * Tests the /ui/permissions endpoints the way the UI calls them: a service-admin bearer token plus
 * an X-Origin-Username header naming the user whose rights apply. Before each test, setup deletes
 * any earlier uip-perm and posts PERMISSION again as admin, so the tests don't depend on run order
 * or leftovers. The tests then cover admin create, read, replace and delete, the narrower view and
 * edits of a user who holds MANAGE on one resource, and the principal and effective-permission
 * lookups.
 */
package org.jalrenor.access.server.rest.resource.ui.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The UI's permissions at /ui/permissions, called as the UI calls them: a service-admin token
 * acting for a user.
 */
class UiPermissionsResourceTest extends AccessServerTestBase {

    private static final String PERMISSION = "{\"name\":\"uip-perm\",\"resources\":{"
            + "\"repository\":{\"actions\":{\"users\":{\"uip-mgr\":[\"MANAGE\",\"READ\"]}},\"targets\":{\"uip-libs\":{\"includePatterns\":[\"org/**\"]}}},"
            + "\"build\":{\"actions\":{\"users\":{\"uip-dev\":[\"READ\"]}},\"targets\":{\"uip-build\":{}}}}}";

    private String serviceAdmin;

    @BeforeEach
    void permission() throws Exception {
        serviceAdmin = serviceAdminToken("router@uipp");
        createUser("uip-mgr", "Mgr-pass1");
        createUser("uip-dev", "Dev-pass1");
        // The delete status is ignored since uip-perm may not exist yet; the create that follows
        // must return 201.
        call("DELETE", "/ui/permissions", "{\"permissionNames\":[\"uip-perm\"]}", as("admin"));
        Answer created = call("POST", "/ui/permissions", PERMISSION, as("admin"));
        assertEquals(201, created.status(), created.body());
    }

    /**
     * Header name and value pairs for call: the service-admin token authorizes the request and
     * X-Origin-Username picks the user it acts for.
     */
    private String[] as(String username) {
        return new String[]{"Authorization", "Bearer " + serviceAdmin, "X-Origin-Username", username};
    }

    @Test
    void readsReplacesListsAndDeletesPermissions() throws Exception {
        // Posting the same name a second time is a conflict.
        assertEquals(409, call("POST", "/ui/permissions", PERMISSION, as("admin")).status());
        JsonNode found = call("GET", "/ui/permissions/uip-perm", null, as("admin")).json();
        assertTrue(found.get("resources").has("build") && found.get("resources").has("repository"), found.toString());
        // The query UIP-P in upper case still finds uip-perm, and the cursor returned with limit=5
        // holds that name.
        assertEquals("uip-perm", call("GET", "/ui/permissions?query=UIP-P&limit=5", null, as("admin")).json().get("cursor").asText());

        // PUT replaces the whole permission: the body has only build, so repository must be gone
        // afterwards rather than merged in.
        Answer replaced = call("PUT", "/ui/permissions", "{\"name\":\"uip-perm\",\"resources\":{\"build\":{\"actions\":{\"groups\":{\"readers\":[\"READ\"]}}}}}", as("admin"));
        assertEquals(204, replaced.status(), replaced.body());
        assertFalse(call("GET", "/ui/permissions/uip-perm", null, as("admin")).body().contains("repository"));

        assertEquals(204, call("DELETE", "/ui/permissions", "{\"permissionNames\":[\"uip-perm\"]}", as("admin")).status());
        assertEquals(404, call("GET", "/ui/permissions/uip-perm", null, as("admin")).status());
        // An empty name list is rejected with 400 rather than treated as nothing to delete.
        assertEquals(400, call("DELETE", "/ui/permissions", "{\"permissionNames\":[]}", as("admin")).status());
    }

    @Test
    void managerSeesAndChangesOnlyWhatItManages() throws Exception {
        // uip-mgr manages repository only, so the permission comes back cut down to that resource;
        // uip-dev, with READ but no MANAGE, gets 403.
        JsonNode found = call("GET", "/ui/permissions/uip-perm", null, as("uip-mgr")).json();
        assertTrue(found.get("resources").has("repository"));
        assertFalse(found.get("resources").has("build"));
        assertEquals("uip-perm", call("GET", "/ui/permissions?query=uip", null, as("uip-mgr")).json().get("permissions").get(0).get("name").asText());
        assertEquals(403, call("GET", "/ui/permissions/uip-perm", null, as("uip-dev")).status());
        // Managing one permission doesn't let uip-mgr create another.
        assertEquals(403, call("POST", "/ui/permissions", PERMISSION.replace("uip-perm", "uip-mine"), as("uip-mgr")).status());

        // manage_actions changes users' actions on a resource the caller manages: uip-dev becomes
        // WRITE while uip-mgr's own entry stays, as the admin read below checks.
        Answer changed = call("PUT", "/ui/permissions/manage_actions", "{\"name\":\"uip-perm\",\"resources\":{\"repository\":{\"actions\":{\"users\":{\"uip-dev\":[\"WRITE\"]}}}}}", as("uip-mgr"));
        assertEquals(204, changed.status(), changed.body());
        JsonNode users = call("GET", "/ui/permissions/uip-perm", null, as("admin")).json().get("resources").get("repository").get("actions").get("users");
        assertEquals("[\"WRITE\"]", users.get("uip-dev").toString());
        assertTrue(users.has("uip-mgr"));
        // A manage_actions body that carries targets is refused with 400.
        assertEquals(400, call("PUT", "/ui/permissions/manage_actions", "{\"name\":\"uip-perm\",\"resources\":{\"repository\":{\"targets\":{}}}}", as("uip-mgr")).status());
    }

    @Test
    void listsPrincipalsAndEffectivePermissions() throws Exception {
        assertTrue(call("GET", "/ui/permissions/users", null, as("uip-mgr")).body().contains("\"name\":\"uip-dev\""));
        assertEquals(200, call("GET", "/ui/permissions/groups?ofLoggedInUser=true", null, as("uip-mgr")).status());

        String target = "{\"target\":\"uip-libs\",\"subResource\":\"org/acme/a.jar\",\"resourceType\":\"repository\",\"isLocalRepo\":true}";
        JsonNode effective = call("POST", "/ui/permissions/effectivePermissions", target, as("admin")).json();
        assertEquals("uip-perm", effective.get("permissions").get(0).get("permissionName").asText());
        assertEquals("uip-mgr", effective.get("users").get(0).get("principalName").asText());
        assertEquals(0, call("POST", "/ui/permissions/effectivePermissions", target.replace("org/acme", "com/acme"), as("admin")).json().get("permissions").size());
    }
}
