/*
 * Posts a log-shipping configuration without an Authorization header and reads it back the same
 * way, checking that the endpoint is kept.
 */
package org.jalrenor.access.server.rest.resource.logshippping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class LogShippingResourceTest extends AccessServerTestBase {

    @Test
    void keepsTheConfiguration() throws Exception {
        Answer set = call("POST", "/v1/logshipping/config", "{\"enabled\":true,\"endpoint\":\"https://logs.example/ingest\"}");
        assertEquals(200, set.status(), set.body());
        assertEquals("https://logs.example/ingest", call("GET", "/v1/logshipping/config", null).json().get("endpoint").asText());
    }
}
