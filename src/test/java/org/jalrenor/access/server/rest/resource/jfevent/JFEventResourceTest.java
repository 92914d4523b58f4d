/*
 * Tests the event-domain HTTP routes with a service-admin bearer token. It reads the single domain
 * and its event types, validates subscriptions against that domain and its types, and checks that
 * the setup and cleanup routes answer 404.
 */
package org.jalrenor.access.server.rest.resource.jfevent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class JFEventResourceTest extends AccessServerTestBase {

    /**
     * Inserts domain inside quotes but eventTypes raw, so callers pass a JSON array literal such
     * as ["created"], and "[]" gives an empty list.
     */
    private static String subscription(String domain, String eventTypes) {
        return "{\"key\":\"ev-sub\",\"enabled\":true,\"event_filter\":{\"domain\":\"" + domain + "\",\"event_types\":" + eventTypes + "}}";
    }

    @Test
    void serviceAdminReadsTheDomains() throws Exception {
        Answer domains = call("GET", "/v1/events/domains", null, bearer(serviceAdminToken("router@events")));
        assertEquals(200, domains.status(), domains.body());
        assertEquals("[{\"domain\":\"user\",\"event_types\":[\"created\",\"updated\",\"deleted\"]}]", domains.json().toString());
        // The same read with no Authorization header is refused with 401.
        assertEquals(401, call("GET", "/v1/events/domains", null).status());
    }

    @Test
    void validatesASubscriptionsDomainAndEventTypes() throws Exception {
        String[] service = bearer(serviceAdminToken("router@events"));
        assertEquals(200, call("POST", "/v1/events/subscriptions/validate", subscription("user", "[\"created\",\"deleted\"]"), service).status());

        // One unknown type ("renamed") refuses the whole subscription, even though "created" is
        // valid; the reason sits at errors[0].message.
        Answer unknownType = call("POST", "/v1/events/subscriptions/validate", subscription("user", "[\"created\",\"renamed\"]"), service);
        assertEquals(400, unknownType.status());
        assertEquals("Unknown event type", unknownType.json().get("errors").get(0).get("message").asText());
        // An empty event-type list and an unknown domain ("build") are each refused with 400.
        assertEquals(400, call("POST", "/v1/events/subscriptions/validate", subscription("user", "[]"), service).status());
        assertEquals(400, call("POST", "/v1/events/subscriptions/validate", subscription("build", "[\"created\"]"), service).status());
    }

    @Test
    void setupAndCleanupAreNotImplemented() throws Exception {
        String[] service = bearer(serviceAdminToken("router@events"));
        // Both routes answer 404 even with a valid subscription and a service-admin token.
        assertEquals(404, call("POST", "/v1/events/subscriptions/setup", subscription("user", "[\"created\"]"), service).status());
        assertEquals(404, call("POST", "/v1/events/subscriptions/cleanup", subscription("user", "[\"created\"]"), service).status());
    }
}
