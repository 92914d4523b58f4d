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

    private String[] pa;

    @BeforeEach
    void projects() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        for (String key : List.of("p19prj", "p19other")) {
            call("DELETE", "/v1/projects/" + key, null, bearer(admin));
            assertEquals(201, call("POST", "/v1/projects", "{\"display_name\":\"" + key + " ui\",\"project_key\":\"" + key + "\"}", bearer(admin)).status());
        }
        createUser("p19-pa", "Pa-pass1");
        assertEquals(200, call("PUT", "/v1/projects/p19prj/users/p19-pa", "{\"roles\":[\"Project Admin\"]}", bearer(admin)).status());
        call("PUT", "/v1/projects/_/attach/repositories/p19-libs/p19prj", null, bearer(admin));
        pa = new String[]{"Authorization", "Bearer " + serviceAdminToken("router@ui19j"), "X-Origin-Username", "p19-pa"};
    }

    @Test
    void showsTheCallersProjects() throws Exception {
        JsonNode projects = call("GET", "/ui/projects", null, pa).json().get("projects");
        assertEquals(1, projects.size(), projects.toString());
        assertEquals("p19prj", projects.get(0).get("project_key").asText());
        assertTrue(projects.get(0).get("is_current_user_project_admin").asBoolean());
        assertEquals("[\"p19-pa\"]", projects.get(0).get("admins").get("users").toString());

        JsonNode details = call("GET", "/ui/projects/p19prj", null, pa).json();
        assertEquals("p19prj ui", details.get("name").asText());
        assertTrue(details.has("project_admin_can_delete_virtual_repository"), details.toString());
        assertTrue(call("GET", "/ui/projects/p19prj/resources", null, pa).body().contains("p19-libs"));
        assertEquals(400, call("GET", "/ui/projects/p19prj/resources?resourceType=nothing", null, pa).status());
        assertEquals(403, call("GET", "/ui/projects/p19other", null, pa).status());
    }

    @Test
    void managesProjectEnvironments() throws Exception {
        String path = "/ui/projects/p19prj/environments";
        Answer created = call("POST", path, "{\"name\":\"p19-qa\"}", pa);
        assertEquals(201, created.status(), created.body());
        assertEquals(201, call("POST", path, "{\"name\":\"p19-uat\"}", pa).status());
        assertEquals(200, call("POST", path + "/reorder", "[{\"name\":\"p19-uat\"},{\"name\":\"p19-qa\"}]", "Authorization", pa[1], "X-Origin-Username", "p19-pa", "Content-Type", "application/json").status());
        assertEquals(List.of("p19-uat", "p19-qa"), call("GET", path + "?isProjectEnv=true&isEnriched=true", null, pa).json().findValuesAsText("name"));

        assertEquals(200, call("POST", path + "/p19-qa/rename", "{\"name\":\"p19-test\"}", pa).status());
        assertEquals(200, call("DELETE", path + "/p19-test", null, pa).status());
        call("DELETE", path + "/p19-uat", null, pa);
        assertFalse(call("GET", path + "?isProjectEnv=true", null, pa).body().contains("p19-test"));
        assertEquals(403, call("POST", "/ui/projects/p19other/environments", "{\"name\":\"p19-qa\"}", pa).status());
    }

    @Test
    void managesProjectRoles() throws Exception {
        String path = "/ui/projects/p19prj/roles";
        Answer created = call("POST", path, "{\"name\":\"p19-dev\",\"type\":\"PROJECT\",\"environments\":[\"DEV\"],\"actions\":[\"READ_MODEL_ML\"]}", pa);
        assertEquals(201, created.status(), created.body());
        assertEquals("p19-dev", created.json().get("name").asText());
        assertTrue(call("GET", path, null, pa).body().contains("\"name\":\"p19-dev\""));

        Answer updated = call("PUT", path + "/p19-dev", "{\"name\":\"p19-dev\",\"environments\":[\"PROD\"],\"actions\":[\"READ_MODEL_ML\"]}", pa);
        assertEquals(200, updated.status(), updated.body());
        assertEquals("[\"PROD\"]", call("GET", path + "/p19-dev", null, pa).json().get("environments").toString());
        assertEquals(400, call("PUT", path + "/p19-dev", "{\"name\":\"other\"}", pa).status());

        assertEquals(204, call("DELETE", path + "/p19-dev", null, pa).status());
        assertEquals(404, call("GET", path + "/p19-dev", null, pa).status());
    }
}
