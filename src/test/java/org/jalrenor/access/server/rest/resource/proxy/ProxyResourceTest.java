/*
 * Tests the outbound proxy endpoints under /v1/proxies and the /ui/proxies routes. Admin headers
 * are built before each test, and after each test the three keys any test uses are deleted. proxy
 * builds a full request body with a chosen key, default flag and comma-separated services string.
 */
package org.jalrenor.access.server.rest.resource.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Outbound proxies at /v1/proxies and /ui/proxies.
 */
class ProxyResourceTest extends AccessServerTestBase {

    private String[] admin;

    @BeforeEach
    void admin() throws Exception {
        admin = bearer(tokenOf("admin", "password", "{}"));
    }

    @AfterEach
    void deleteProxies() throws Exception {
        // The keys are deleted whether or not this test created them, and the result is ignored.
        call("POST", "/v1/proxies/deleteProxies", "{\"proxyKeys\":[\"proxy-corp\",\"proxy-edge\",\"proxy-ui\"]}", admin);
    }

    /**
     * Fixed host, port and credentials. services is sent as one comma-separated string, not an
     * array.
     */
    private static String proxy(String key, boolean platformDefault, String services) {
        return "{\"key\":\"" + key + "\",\"host\":\"proxy.corp.test\",\"port\":3128,\"username\":\"pat\",\"password\":\"Proxy-pass1\","
                + "\"platformDefault\":" + platformDefault + ",\"services\":\"" + services + "\"}";
    }

    @Test
    void createsUpdatesReadsAndDeletesProxies() throws Exception {
        // The services string " access, artifacts,,access " is expected back as
        // "access,artifacts": entries are trimmed, the empty entry and the repeated access are
        // dropped, and first-seen order is kept.
        assertEquals(201, call("POST", "/v1/proxies", proxy("proxy-corp", true, " access, artifacts,,access "), admin).status());
        JsonNode read = call("GET", "/v1/proxies/proxy-corp", null, admin).json();
        assertEquals("access,artifacts", read.get("services").asText());
        // An admin reads the password back in clear.
        assertEquals("Proxy-pass1", read.get("password").asText());

        // This body has no username or password, yet the next read still shows Proxy-pass1. An
        // omitted password keeps the stored one.
        assertEquals(200, call("PUT", "/v1/proxies/proxy-corp", "{\"key\":\"proxy-corp\",\"host\":\"proxy2.corp.test\",\"port\":8080,"
                + "\"platformDefault\":true}", admin).status());
        read = call("GET", "/v1/proxies/proxy-corp", null, admin).json();
        assertEquals("proxy2.corp.test", read.get("host").asText());
        assertEquals("Proxy-pass1", read.get("password").asText());

        assertEquals(201, call("POST", "/v1/proxies", proxy("proxy-edge", true, "router"), admin).status());
        // Creating proxy-edge as platform default clears the flag on proxy-corp, so only one
        // default remains.
        assertFalse(call("GET", "/v1/proxies/proxy-corp", null, admin).json().get("platformDefault").asBoolean());
        assertEquals("[\"proxy-corp\",\"proxy-edge\"]", call("GET", "/v1/proxies/proxyKeys", null, admin).body());
        assertEquals(2, call("GET", "/v1/proxies", null, admin).json().size());

        assertEquals(204, call("POST", "/v1/proxies/deleteProxies", "{\"proxyKeys\":[\"proxy-corp\"]}", admin).status());
        assertEquals(404, call("GET", "/v1/proxies/proxy-corp", null, admin).status());
        // Updating a deleted key answers 404 instead of creating it.
        assertEquals(404, call("PUT", "/v1/proxies/proxy-corp", proxy("proxy-corp", false, "access"), admin).status());
    }

    @Test
    void refusesAKeyClashAndUnknownServices() throws Exception {
        assertEquals(201, call("POST", "/v1/proxies", proxy("proxy-corp", false, "access"), admin).status());
        assertEquals(409, call("POST", "/v1/proxies", proxy("proxy-corp", false, "router"), admin).status());
        // The /ui route shares the key space with /v1, so the same key conflicts there too.
        assertEquals(409, call("POST", "/ui/proxies", proxy("proxy-corp", false, "router"), bearer(serviceAdminToken("router@proxies"))).status());
        // An unknown service name is rejected, and so is a body missing the other fields.
        assertEquals(400, call("POST", "/v1/proxies", proxy("proxy-edge", false, "mail"), admin).status());
        assertEquals(400, call("POST", "/v1/proxies", "{\"key\":\"proxy-edge\",\"host\":\"proxy.corp.test\"}", admin).status());
    }

    @Test
    void anySignedInUserSeesOnlyKeysAndTheDefault() throws Exception {
        call("POST", "/v1/proxies", proxy("proxy-corp", true, "access"), admin);
        createUser("proxy-paul", "Paul-pass1");
        String paul = tokenOf("proxy-paul", "Paul-pass1", "{}");
        // A user who is not an admin is refused the full list. getNonAdminProxies gives them only
        // each key and its default flag, and the /ui route returns the same. Without a token it
        // answers 401.
        assertEquals(403, call("GET", "/v1/proxies", null, bearer(paul)).status());
        JsonNode basic = call("GET", "/v1/proxies/getNonAdminProxies", null, bearer(paul)).json();
        assertEquals("[{\"key\":\"proxy-corp\",\"platformDefault\":true}]", basic.toString());
        assertEquals(basic, call("GET", "/ui/proxies/getNonAdminProxies", null, bearer(paul)).json());
        assertEquals(401, call("GET", "/v1/proxies/getNonAdminProxies", null).status());
    }

    @Test
    void theUiManagesProxiesForAnAdmin() throws Exception {
        String service = serviceAdminToken("router@proxies");
        // The service token plus X-Origin-Username lets the /ui routes act for the admin user.
        String[] asAdmin = {"Authorization", "Bearer " + service, "X-Origin-Username", "admin"};
        assertEquals(201, call("POST", "/ui/proxies", proxy("proxy-ui", false, "artifacts"), asAdmin).status());
        assertEquals(200, call("PUT", "/ui/proxies/proxy-ui", proxy("proxy-ui", false, "router"), asAdmin).status());
        assertEquals("router", call("GET", "/ui/proxies/proxy-ui", null, asAdmin).json().get("services").asText());
        assertTrue(call("GET", "/ui/proxies/proxyKeys", null, asAdmin).body().contains("proxy-ui"));
        assertEquals(1, call("GET", "/ui/proxies", null, asAdmin).json().size());
        // The admin's own token alone is refused on the /ui list.
        assertEquals(403, call("GET", "/ui/proxies", null, admin).status());
        assertEquals(204, call("POST", "/ui/proxies/deleteProxies", "{\"proxyKeys\":[\"proxy-ui\"]}", asAdmin).status());
        assertEquals(404, call("GET", "/ui/proxies/proxy-ui", null, asAdmin).status());
    }
}
