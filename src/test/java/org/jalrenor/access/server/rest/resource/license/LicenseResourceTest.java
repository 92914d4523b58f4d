/*
 * Checks the project limit. An admin token cannot set it (403), but a service token can. A limit
 * equal to the current count blocks the next project with 403. The finally block raises the limit
 * to 1000 so the rest of the test and later tests can create projects. One more project then
 * raises the used count by exactly one and is deleted again.
 */
package org.jalrenor.access.server.rest.resource.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class LicenseResourceTest extends AccessServerTestBase {

    @Test
    void projectLimitIsSetByAServiceAndEnforced() throws Exception {
        String service = serviceAdminToken("router@license");
        String admin = tokenOf("admin", "password", "{}");
        assertEquals(403, call("PUT", "/v1/license/projects/limit", "{\"max_total_projects\":1}", bearer(admin)).status());
        // Read first so the limit matches the current count and the very next project is one over
        // it.
        long used = call("GET", "/v1/license/projects/used", null, bearer(service)).json().get("projects_used").asLong();
        try {
            assertEquals(204, call("PUT", "/v1/license/projects/limit", "{\"max_total_projects\":" + used + "}", bearer(service)).status());
            assertEquals(403, call("POST", "/v1/projects", "{\"display_name\":\"over\",\"project_key\":\"over\"}", bearer(admin)).status());
        } finally {
            call("PUT", "/v1/license/projects/limit", "{\"max_total_projects\":1000}", bearer(service));
        }
        assertEquals(201, call("POST", "/v1/projects", "{\"display_name\":\"under\",\"project_key\":\"under\"}", bearer(admin)).status());
        assertEquals(used + 1, call("GET", "/v1/license/projects/used", null, bearer(service)).json().get("projects_used").asLong());
        call("DELETE", "/v1/projects/under", null, bearer(admin));
    }
}
