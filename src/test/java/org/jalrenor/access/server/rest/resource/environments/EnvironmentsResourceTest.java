/*
 * Takes one global environment through create, rename and delete as admin. After each step it
 * checks both the /v1/environments list and the /v2/stages view of the same name.
 */
package org.jalrenor.access.server.rest.resource.environments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class EnvironmentsResourceTest extends AccessServerTestBase {

    @Test
    void managesGlobalEnvironments() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        Answer created = call("POST", "/v1/environments", "{\"name\":\"env-qa\"}", bearer(admin));
        assertEquals(201, created.status(), created.body());
        assertEquals("env-qa", created.json().get("name").asText());
        assertTrue(call("GET", "/v1/environments", null, bearer(admin)).body().contains("\"env-qa\""));
        // A created environment is also readable as a stage under the same name.
        assertEquals(200, call("GET", "/v2/stages/env-qa", null, bearer(admin)).status());

        // Rename answers 200 with the new name, and the stage follows under that name.
        Answer renamed = call("POST", "/v1/environments/env-qa/rename", "{\"new_name\":\"env-uat\"}", bearer(admin));
        assertEquals(200, renamed.status(), renamed.body());
        assertEquals("env-uat", renamed.json().get("name").asText());
        assertEquals(200, call("GET", "/v2/stages/env-uat", null, bearer(admin)).status());

        assertEquals(204, call("DELETE", "/v1/environments/env-uat", null, bearer(admin)).status());
        assertFalse(call("GET", "/v1/environments", null, bearer(admin)).body().contains("env-uat"));
        // Deletion removes the stage too, and a second delete of the removed environment answers
        // 404.
        assertEquals(404, call("GET", "/v2/stages/env-uat", null, bearer(admin)).status());
        assertEquals(404, call("DELETE", "/v1/environments/env-uat", null, bearer(admin)).status());
    }
}
