/*
 * Tests the UI project views for a user who is Project Admin of one project only. Setup recreates
 * uipprj and uipother through /v1/projects with an admin token, makes uip-pa Project Admin of
 * uipprj, attaches uip-libs to uipprj, and builds headers for a service-admin token acting as
 * uip-pa. The tests check that the user's views stop at uipprj, with 403 for uipother, and that
 * environments and roles under uipprj can be created, ordered, renamed, updated and deleted.
 */
package org.jalrenor.access.server.rest.resource.ui.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The UI's project views at /ui/projects, called by a project admin as the UI calls them: a
 * service-admin token acting for the user.
 */
class UiProjectsResourceTest extends AccessServerTestBase {

    /**
     * Header pairs for calls made as uip-pa: the service-admin bearer token followed by
     * X-Origin-Username.
     */
    private String[] pa;

    @BeforeEach
    void projects() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        for (String key : List.of("uipprj", "uipother")) {
            // The delete status is ignored so that a project left from an earlier run is removed
            // without failing; the create that follows must give 201.
            call("DELETE", "/v1/projects/" + key, null, bearer(admin));
            assertEquals(201, call("POST", "/v1/projects", "{\"display_name\":\"" + key + " ui\",\"project_key\":\"" + key + "\"}", bearer(admin)).status());
        }
        createUser("uip-pa", "Pa-pass1");
        assertEquals(200, call("PUT", "/v1/projects/uipprj/users/uip-pa", "{\"roles\":[\"Project Admin\"]}", bearer(admin)).status());
        // The attach status isn't checked here; the resources view below expects uip-libs under
        // uipprj.
        call("PUT", "/v1/projects/_/attach/repositories/uip-libs/uipprj", null, bearer(admin));
        pa = new String[]{"Authorization", "Bearer " + serviceAdminToken("router@uipj"), "X-Origin-Username", "uip-pa"};
    }

    @Test
    void showsTheCallersProjects() throws Exception {
        JsonNode projects = call("GET", "/ui/projects", null, pa).json().get("projects");
        // Only uipprj is listed, since uip-pa holds a role in that project alone, and uip-pa is
        // its only listed admin user.
        assertEquals(1, projects.size(), projects.toString());
        assertEquals("uipprj", projects.get(0).get("project_key").asText());
        assertTrue(projects.get(0).get("is_current_user_project_admin").asBoolean());
        assertEquals("[\"uip-pa\"]", projects.get(0).get("admins").get("users").toString());

        JsonNode details = call("GET", "/ui/projects/uipprj", null, pa).json();
        assertEquals("uipprj ui", details.get("name").asText());
        assertTrue(details.has("project_admin_can_delete_virtual_repository"), details.toString());
        assertTrue(call("GET", "/ui/projects/uipprj/resources", null, pa).body().contains("uip-libs"));
        // An unknown resourceType value is rejected with 400.
        assertEquals(400, call("GET", "/ui/projects/uipprj/resources?resourceType=nothing", null, pa).status());
        assertEquals(403, call("GET", "/ui/projects/uipother", null, pa).status());
    }

    @Test
    void managesProjectEnvironments() throws Exception {
        String path = "/ui/projects/uipprj/environments";
        Answer created = call("POST", path, "{\"name\":\"uip-qa\"}", pa);
        assertEquals(201, created.status(), created.body());
        assertEquals(201, call("POST", path, "{\"name\":\"uip-uat\"}", pa).status());
        // This call spells out its headers to add Content-Type application/json beside the same
        // token and user; the array gives the new order, uip-uat before uip-qa, which the GET
        // below reads back in that order.
        assertEquals(200, call("POST", path + "/reorder", "[{\"name\":\"uip-uat\"},{\"name\":\"uip-qa\"}]", "Authorization", pa[1], "X-Origin-Username", "uip-pa", "Content-Type", "application/json").status());
        assertEquals(List.of("uip-uat", "uip-qa"), call("GET", path + "?isProjectEnv=true&isEnriched=true", null, pa).json().findValuesAsText("name"));

        // After the rename the environment exists as uip-test, so the delete targets the new name;
        // uip-uat is removed unchecked to leave the project empty.
        assertEquals(200, call("POST", path + "/uip-qa/rename", "{\"name\":\"uip-test\"}", pa).status());
        assertEquals(200, call("DELETE", path + "/uip-test", null, pa).status());
        call("DELETE", path + "/uip-uat", null, pa);
        assertFalse(call("GET", path + "?isProjectEnv=true", null, pa).body().contains("uip-test"));
        // Being Project Admin of uipprj gives no right to add environments to uipother.
        assertEquals(403, call("POST", "/ui/projects/uipother/environments", "{\"name\":\"uip-qa\"}", pa).status());
    }

    @Test
    void managesProjectRoles() throws Exception {
        String path = "/ui/projects/uipprj/roles";
        // A PROJECT role scoped to the DEV environment; the answer echoes the created role with
        // its name.
        Answer created = call("POST", path, "{\"name\":\"uip-dev\",\"type\":\"PROJECT\",\"environments\":[\"DEV\"],\"actions\":[\"READ_MODEL_ML\"]}", pa);
        assertEquals(201, created.status(), created.body());
        assertEquals("uip-dev", created.json().get("name").asText());
        assertTrue(call("GET", path, null, pa).body().contains("\"name\":\"uip-dev\""));

        Answer updated = call("PUT", path + "/uip-dev", "{\"name\":\"uip-dev\",\"environments\":[\"PROD\"],\"actions\":[\"READ_MODEL_ML\"]}", pa);
        assertEquals(200, updated.status(), updated.body());
        assertEquals("[\"PROD\"]", call("GET", path + "/uip-dev", null, pa).json().get("environments").toString());
        // A body whose name differs from the uip-dev in the path is rejected with 400.
        assertEquals(400, call("PUT", path + "/uip-dev", "{\"name\":\"other\"}", pa).status());

        assertEquals(204, call("DELETE", path + "/uip-dev", null, pa).status());
        assertEquals(404, call("GET", path + "/uip-dev", null, pa).status());
    }
}
