/*
 * Creates project lifealpha and a project stage lc-qa, deleting leftovers first so reruns start
 * clean. It then sets the promote stages through PATCH, reads the lifecycle back and deletes the
 * project.
 */
package org.jalrenor.access.server.rest.resource.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class LifecycleResourceTest extends AccessServerTestBase {

    @Test
    void promotesStagesInOrder() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        call("DELETE", "/v1/projects/lifealpha", null, bearer(admin));
        assertEquals(201, call("POST", "/v1/projects", "{\"display_name\":\"lifealpha project\",\"project_key\":\"lifealpha\"}", bearer(admin)).status());
        call("DELETE", "/v2/stages/lc-qa?project_key=lifealpha", null, bearer(admin));
        assertEquals(201, call("POST", "/v2/stages", "{\"name\":\"lc-qa\",\"project_key\":\"lifealpha\"}", bearer(admin)).status());

        // The list mixes the project stage with the global DEV stage; the read-back keeps this
        // order and reports each stage's scope, while PROD is shown apart as the release stage.
        Answer updated = call("PATCH", "/v2/lifecycle?project_key=lifealpha", "{\"promote_stages\":[\"lc-qa\",\"DEV\"]}", bearer(admin));
        assertEquals(200, updated.status(), updated.body());
        JsonNode lifecycle = call("GET", "/v2/lifecycle?project_key=lifealpha", null, bearer(admin)).json();
        assertEquals("lifealpha", lifecycle.get("project_key").asText());
        assertEquals("PROD", lifecycle.get("release_stage").asText());
        JsonNode stages = lifecycle.get("categories").get(0).get("stages");
        assertEquals(List.of("lc-qa", "DEV"), stages.findValuesAsText("name"));
        assertEquals("project", stages.get(0).get("scope").asText());
        assertEquals("global", stages.get(1).get("scope").asText());

        // A stage unknown to the project is refused with 400; a read with no project_key returns a
        // lifecycle whose project_key is null.
        assertEquals(400, call("PATCH", "/v2/lifecycle?project_key=lifealpha", "{\"promote_stages\":[\"lc-missing\"]}", bearer(admin)).status());
        assertTrue(call("GET", "/v2/lifecycle", null, bearer(admin)).json().get("project_key").isNull());
        assertEquals(204, call("DELETE", "/v1/projects/lifealpha", null, bearer(admin)).status());
    }
}
