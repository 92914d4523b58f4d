/*
 * Checks that the worker event list is served to a service admin token, starting with
 * BEFORE_CREATE_TOKEN, and refused with 403 to the admin's user token.
 */
package org.jalrenor.access.server.rest.resource.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class WorkerEventResourceTest extends AccessServerTestBase {

    @Test
    void listsTheEventsForServiceAdmins() throws Exception {
        Answer events = call("GET", "/v1/workers/events", null, bearer(serviceAdminToken("router@worker1")));
        assertEquals(200, events.status(), events.body());
        assertEquals("BEFORE_CREATE_TOKEN", events.json().get(0).get("name").asText());
        assertEquals(403, call("GET", "/v1/workers/events", null, bearer(tokenOf("admin", "password", "{}"))).status());
    }
}
