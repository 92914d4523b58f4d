/*
 * Runs the stages and environments endpoints under /ui against the running server through the base
 * class's call helper, acting with a service-admin token made before each test. Each test first
 * deletes what it is about to create and ignores the status, so a rerun against a server that kept
 * earlier data still starts clean. Reordering changes the server-wide stage order, so that test
 * restores DEV before PROD in a finally block.
 */
package org.jalrenor.access.server.rest.resource.ui.stages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UiStagesResourceTest extends AccessServerTestBase {

    private String service;

    @BeforeEach
    void serviceAdmin() throws Exception {
        service = serviceAdminToken("router@uistages");
    }

    @Test
    void managesStages() throws Exception {
        // Deletes both the original and the renamed name, since an earlier run may have stopped
        // after the rename.
        call("DELETE", "/ui/stages/ui-qa", null, bearer(service));
        call("DELETE", "/ui/stages/ui-uat", null, bearer(service));
        Answer created = call("POST", "/ui/stages", "{\"name\":\"ui-qa\"}", bearer(service));
        assertEquals(201, created.status(), created.body());
        assertEquals("ui-qa", created.json().get("id").asText());
        assertTrue(call("GET", "/ui/stages", null, bearer(service)).body().contains("\"name\":\"ui-qa\""));

        // Renaming keeps the stage id ui-qa and changes only the name; the DELETE that follows
        // addresses the stage by its new name.
        Answer renamed = call("POST", "/ui/stages/ui-qa/rename", "{\"name\":\"ui-uat\"}", bearer(service));
        assertEquals(200, renamed.status(), renamed.body());
        assertEquals("ui-qa", renamed.json().get("id").asText());
        assertEquals(204, call("DELETE", "/ui/stages/ui-uat", null, bearer(service)).status());
        assertFalse(call("GET", "/ui/stages", null, bearer(service)).body().contains("ui-uat"));
        // A token of the admin user, rather than a service-admin token, is refused on /ui/stages.
        assertEquals(403, call("GET", "/ui/stages", null, bearer(tokenOf("admin", "password", "{}"))).status());
    }

    @Test
    void reordersStages() throws Exception {
        call("DELETE", "/ui/stages/ui-first", null, bearer(service));
        assertEquals(201, call("POST", "/ui/stages", "{\"name\":\"ui-first\"}", bearer(service)).status());
        try {
            // The headers are given in full so that the JSON Content-Type goes along with the
            // bearer token. The listed stages move to the front in the order given, and unlisted
            // ones such as DEV follow them, which the index check below asserts.
            assertEquals(200, call("POST", "/ui/stages/reorder", "[{\"name\":\"ui-first\"},{\"name\":\"PROD\"}]", "Authorization", "Bearer " + service, "Content-Type", "application/json").status());
            List<String> names = call("GET", "/ui/stages", null, bearer(service)).json().findValuesAsText("name");
            assertEquals(List.of("ui-first", "PROD"), names.subList(0, 2));
            assertTrue(names.indexOf("DEV") > 1);
            // A name that matches no stage makes the whole reorder fail with 404.
            assertEquals(404, call("POST", "/ui/stages/reorder", "[{\"name\":\"ui-missing\"}]", "Authorization", "Bearer " + service, "Content-Type", "application/json").status());
        } finally {
            call("DELETE", "/ui/stages/ui-first", null, bearer(service));
            call("POST", "/ui/stages/reorder", "[{\"name\":\"DEV\"},{\"name\":\"PROD\"}]", "Authorization", "Bearer " + service, "Content-Type", "application/json");
        }
    }

    @Test
    void environmentsShowWhereTheyAreUsed() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        call("DELETE", "/ui/environments/ui-env", null, bearer(service));
        call("DELETE", "/v1/projects/uienv", null, bearer(admin));
        assertEquals(201, call("POST", "/v1/projects", "{\"display_name\":\"uienv project\",\"project_key\":\"uienv\"}", bearer(admin)).status());
        assertEquals(201, call("POST", "/ui/environments", "{\"name\":\"ui-env\"}", bearer(service)).status());
        // Attaches the ui-libs repository to the project and then to the environment; these
        // statuses are not checked, only the enriched listing below.
        call("PUT", "/v1/projects/_/attach/repositories/ui-libs/uienv", null, bearer(admin));
        call("PUT", "/v1/projects/_/attach/repositories/ui-libs/environments/ui-env", null, bearer(admin));

        // isEnriched=true adds to each environment the repositories and projects that use it. If
        // ui-env were missing, used would stay null and the first assertion would fail with a
        // NullPointerException.
        JsonNode environments = call("GET", "/ui/environments?isEnriched=true", null, bearer(service)).json().get("environments");
        JsonNode used = null;
        for (JsonNode environment : environments) {
            if ("ui-env".equals(environment.get("environment").get("name").asText())) {
                used = environment;
            }
        }
        assertEquals("[\"ui-libs\"]", used.get("repos").toString());
        assertEquals("uienv", used.get("used_in_projects").get(0).get("project_key").asText());
        assertEquals(204, call("DELETE", "/ui/environments/ui-env", null, bearer(service)).status());
        assertEquals(204, call("DELETE", "/v1/projects/uienv", null, bearer(admin)).status());
    }
}
