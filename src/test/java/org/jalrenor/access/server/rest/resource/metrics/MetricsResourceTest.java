/*
 * Checks the OpenMetrics routes. An admin gets system metrics ending with the "# EOF" line that
 * the format requires, and application metrics counting users. A plain user gets 403 on both
 * routes, and a call with no token gets 401.
 */
package org.jalrenor.access.server.rest.resource.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class MetricsResourceTest extends AccessServerTestBase {

    @Test
    void answersOpenMetrics() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        Answer system = call("GET", "/v1/metrics", null, bearer(admin));
        assertEquals(200, system.status(), system.body());
        // The leading newline and trailing space match only a whole sample line for exactly this
        // name, not a longer name that contains it.
        assertTrue(system.body().contains("\njvm_threads_live "));
        assertTrue(system.body().endsWith("# EOF\n"));
        Answer application = call("GET", "/v1/metrics/application", null, bearer(admin));
        assertTrue(application.body().contains("\naccess_users "), application.body());

        createUser("metrics-user", "Metrics-pass1");
        String user = tokenOf("metrics-user", "Metrics-pass1", "{}");
        assertEquals(403, call("GET", "/v1/metrics", null, bearer(user)).status());
        assertEquals(403, call("GET", "/v1/metrics/application", null, bearer(user)).status());
        assertEquals(401, call("GET", "/v1/metrics", null).status());
    }
}
