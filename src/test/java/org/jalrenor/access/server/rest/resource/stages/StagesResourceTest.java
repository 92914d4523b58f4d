/*
 * Covers the v2 stage endpoints, their link to projects, repositories and lifecycles, and the
 * configuration switch that hides them. Before each test it recreates the project stagealpha and
 * removes stages left by earlier runs, and after each test it deletes the project. Tests create
 * project and global stages, check the repository and lifecycle usage reported for them, rename
 * them, and expect 409 on any name clash. The last test turns lifecycles off through the
 * configuration service and always turns them back on.
 */
package org.jalrenor.access.server.rest.resource.stages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class StagesResourceTest extends AccessServerTestBase {

    /**
     * Gives direct access to the server configuration so the lifecycles flag can be switched off
     * and back on.
     */
    @Autowired
    private AccessInternalConfigurationService configurationService;

    private String admin;

    /**
     * The deletes ignore their status, so the setup works whether or not the project and stages
     * exist; only the project create must give 201.
     */
    @BeforeEach
    void project() throws Exception {
        admin = tokenOf("admin", "password", "{}");
        call("DELETE", "/v1/projects/stagealpha", null, bearer(admin));
        assertEquals(201, call("POST", "/v1/projects", "{\"display_name\":\"stagealpha project\",\"project_key\":\"stagealpha\"}", bearer(admin)).status());
        call("DELETE", "/v2/stages/st-qa?project_key=stagealpha", null, bearer(admin));
        call("DELETE", "/v2/stages/st-uat?project_key=stagealpha", null, bearer(admin));
    }

    @AfterEach
    void dropProject() throws Exception {
        call("DELETE", "/v1/projects/stagealpha", null, bearer(admin));
    }

    @Test
    void managesProjectStagesWithTheirUsage() throws Exception {
        // A stage with a project_key gets project scope and starts with no repositories.
        Answer created = call("POST", "/v2/stages", "{\"name\":\"st-qa\",\"project_key\":\"stagealpha\",\"category\":\"promote\"}", bearer(admin));
        assertEquals(201, created.status(), created.body());
        assertEquals("project", created.json().get("scope").asText());
        assertEquals(0, created.json().get("total_repository_count").asInt());

        // Attaching st-libs to the project is not checked; the next call puts it in the st-qa
        // environment, and the PATCH puts st-qa into the project's lifecycle.
        call("PUT", "/v1/projects/_/attach/repositories/st-libs/stagealpha", null, bearer(admin));
        assertEquals(204, call("PUT", "/v1/projects/_/attach/repositories/st-libs/environments/st-qa", null, bearer(admin)).status());
        assertEquals(200, call("PATCH", "/v2/lifecycle?project_key=stagealpha", "{\"promote_stages\":[\"st-qa\"]}", bearer(admin)).status());

        // The filters return only st-qa, which reports the repository and the lifecycle using it.
        JsonNode listed = call("GET", "/v2/stages?project_key=stagealpha&scope=project&category=promote", null, bearer(admin)).json();
        assertEquals(1, listed.size());
        assertEquals("[\"st-libs\"]", listed.get(0).get("repositories").toString());
        assertEquals("[\"stagealpha\"]", listed.get(0).get("used_in_lifecycles").toString());
        assertEquals("stagealpha", call("GET", "/v2/stages/st-qa?project_key=stagealpha", null, bearer(admin)).json().get("project_key").asText());

        // Renaming by PATCH keeps the stage's repositories.
        Answer patched = call("PATCH", "/v2/stages/st-qa?project_key=stagealpha", "{\"name\":\"st-uat\"}", bearer(admin));
        assertEquals(200, patched.status(), patched.body());
        assertEquals("st-uat", patched.json().get("name").asText());
        assertEquals("[\"st-libs\"]", patched.json().get("repositories").toString());
        assertEquals(204, call("DELETE", "/v2/stages/st-uat?project_key=stagealpha", null, bearer(admin)).status());
        assertEquals(404, call("GET", "/v2/stages/st-uat?project_key=stagealpha", null, bearer(admin)).status());
    }

    @Test
    void refusesADuplicateStageName() throws Exception {
        assertEquals(201, call("POST", "/v2/stages", "{\"name\":\"st-qa\",\"project_key\":\"stagealpha\"}", bearer(admin)).status());
        // Names are compared without case, so ST-QA clashes with st-qa.
        assertEquals(409, call("POST", "/v2/stages", "{\"name\":\"ST-QA\",\"project_key\":\"stagealpha\"}", bearer(admin)).status());
        // dev is refused as taken even though this test never created it.
        assertEquals(409, call("POST", "/v2/stages", "{\"name\":\"dev\",\"project_key\":\"stagealpha\"}", bearer(admin)).status());
        // A global st-qa, sent with no project_key, clashes with the project stage of that name.
        assertEquals(409, call("POST", "/v2/stages", "{\"name\":\"st-qa\"}", bearer(admin)).status());
    }

    @Test
    void refusesARenameToAnExistingName() throws Exception {
        // Removes global stages left by earlier runs; global stages are not deleted with the
        // project.
        call("DELETE", "/v2/stages/st-global", null, bearer(admin));
        call("DELETE", "/v2/stages/st-global2", null, bearer(admin));
        assertEquals(201, call("POST", "/v2/stages", "{\"name\":\"st-global\"}", bearer(admin)).status());
        // The rename to PROD is refused as a clash.
        assertEquals(409, call("POST", "/v2/stages/st-global/rename", "{\"new_name\":\"PROD\"}", bearer(admin)).status());
        Answer renamed = call("POST", "/v2/stages/st-global/rename", "{\"new_name\":\"st-global2\"}", bearer(admin));
        assertEquals(200, renamed.status(), renamed.body());
        assertEquals("st-global2", renamed.json().get("name").asText());

        assertEquals(201, call("POST", "/v2/stages", "{\"name\":\"st-qa\",\"project_key\":\"stagealpha\"}", bearer(admin)).status());
        // A project stage cannot be renamed to an existing global name.
        assertEquals(409, call("PATCH", "/v2/stages/st-qa?project_key=stagealpha", "{\"name\":\"st-global2\"}", bearer(admin)).status());
        assertEquals(204, call("DELETE", "/v2/stages/st-global2", null, bearer(admin)).status());
    }

    @Test
    void lifecyclesSwitchHidesStagesAndLifecycle() throws Exception {
        // The service admin token is taken before the switch is turned off.
        String service = serviceAdminToken("router@lifecycles");
        // Turns lifecycles off in the stored configuration; the finally turns them back on, so
        // other tests still find stages.
        configurationService.atomicUpdateConfiguration(configuration -> {
            configuration.getLifecycles().setEnabled(false);
            return configuration;
        });
        try {
            assertEquals(404, call("GET", "/v2/stages", null, bearer(admin)).status());
            assertEquals(404, call("GET", "/v2/lifecycle", null, bearer(admin)).status());
            assertEquals(404, call("GET", "/ui/stages", null, bearer(service)).status());
            // Environments stay reachable while stages and the lifecycle answer 404.
            assertEquals(200, call("GET", "/ui/environments", null, bearer(service)).status());
        } finally {
            configurationService.atomicUpdateConfiguration(configuration -> {
                configuration.getLifecycles().setEnabled(true);
                return configuration;
            });
        }
        // With the flag restored, stages answer 200 again.
        assertEquals(200, call("GET", "/v2/stages", null, bearer(admin)).status());
    }
}
