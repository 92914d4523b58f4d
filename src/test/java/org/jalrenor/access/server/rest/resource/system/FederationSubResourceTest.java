/*
 * Tests federation between this server and a second one started in the same JVM, and the endpoints
 * that apply single synced changes. The peer context is built lazily on first use, kept in a
 * static field so every test in the class shares it, and closed once after all tests. The first
 * test subscribes the peer, pushes a full broadcast and compares the stored user on both sides,
 * then unsubscribes. The other tests cover an unreachable peer, role checks and the two sync
 * endpoints, one taking a list of changes and one taking a single change.
 */
package org.jalrenor.access.server.rest.resource.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jalrenor.access.server.AccessApplication;
import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.user.UsersService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Federation with a second server started here, on its own port and home, with this server's join
 * key; and the sync of single changes.
 */
class FederationSubResourceTest extends AccessServerTestBase {

    /**
     * Null until peer() first runs, so tests that never need a second server don't pay for
     * starting one.
     */
    private static ConfigurableApplicationContext peer;

    /**
     * The null check lets the class finish cleanly when no test started the peer.
     */
    @AfterAll
    static void stopPeer() {
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * Returns alternating header names and values in the form call takes, adding an explicit JSON
     * content type to the bearer header for requests whose body is a JSON array or bare JSON
     * value.
     */
    private static String[] jsonBearer(String token) {
        return new String[]{"Content-Type", "application/json", "Authorization", "Bearer " + token};
    }

    /**
     * Creates a fresh temporary home, copies this server's join key into it and starts the
     * application there; port 0 asks for any free port, so the real port has to be read back from
     * the web server.
     */
    private ConfigurableApplicationContext peer() throws Exception {
        if (peer == null) {
            Path peerHome = Files.createTempDirectory("access-peer-home");
            Files.createDirectories(peerHome.resolve("etc/security"));
            // The target directory is created first because Files.copy does not create missing
            // parent directories.
            Files.copy(HOME.resolve("etc/security/join.key"), peerHome.resolve("etc/security/join.key"));
            peer = new SpringApplicationBuilder(AccessApplication.class)
                    .run("--server.port=0", "--access.home=" + peerHome, "--access.admin.password=peer-password");
        }
        return peer;
    }

    @Test
    void fullBroadcastReachesThePeer() throws Exception {
        // Calling peer() here also starts it, which is why the later lines can use the static
        // field directly.
        int peerPort = ((WebServerApplicationContext) peer()).getWebServer().getPort();
        UsersService peerUsers = peer.getBean(UsersService.class);
        createUser("fed-carol", "Carol-pass1");
        String service = serviceAdminToken("router@fed1");

        Answer subscribed = call("POST", "/v1/system/federation", "{\"name\":\"peer-1\",\"url\":\"http://localhost:" + peerPort + "/\"}", bearer(service));
        assertEquals(201, subscribed.status(), subscribed.body());
        JsonNode status = call("GET", "/v1/grid/federation/status", null, bearer(service)).json();
        assertTrue(status.get("configured").asBoolean());
        assertEquals("http://localhost:" + peerPort, status.get("servers").get(0).get("url").asText());

        // The user exists only locally before the broadcast; afterwards both servers hold the same
        // stored password value, showing the broadcast copied it rather than setting a new one.
        assertFalse(peerUsers.findOptionalUser("fed-carol").isPresent());
        assertEquals(204, call("PUT", "/v1/system/federation/peer-1/full_broadcast", null, bearer(service)).status());
        assertEquals(usersService.findByUsername("fed-carol").getPassword(), peerUsers.findByUsername("fed-carol").getPassword());

        // After unsubscribing, the peer name is unknown (404) and the grid no longer reports
        // federation as configured.
        assertEquals(204, call("DELETE", "/v1/system/federation/peer-1", null, bearer(service)).status());
        assertEquals(404, call("PUT", "/v1/system/federation/peer-1/full_broadcast", null, bearer(service)).status());
        assertFalse(call("GET", "/v1/grid/federation/status", null, bearer(service)).json().get("configured").asBoolean());
    }

    @Test
    void anUnreachablePeerIsNotModifiedAndInactive() throws Exception {
        // Port 9 on the loopback address is used as a peer nothing answers on. The broadcast then
        // returns 304, and the grid status does not count the peer as configured.
        String service = serviceAdminToken("router@fed2");
        assertEquals(201, call("POST", "/v1/system/federation", "{\"name\":\"gone\",\"url\":\"http://127.0.0.1:9\"}", bearer(service)).status());
        try {
            assertEquals(304, call("PUT", "/v1/system/federation/gone/full_broadcast", null, bearer(service)).status());
            assertFalse(call("GET", "/v1/grid/federation/status", null, bearer(service)).json().get("configured").asBoolean());
        } finally {
            call("DELETE", "/v1/system/federation/gone", null, bearer(service));
        }
        // A subscription without a url is rejected with 400, and a token for the plain admin user
        // is refused with 403, so this endpoint needs the service admin token.
        assertEquals(400, call("POST", "/v1/system/federation", "{\"name\":\"no-url\"}", bearer(service)).status());
        assertEquals(403, call("POST", "/v1/system/federation", "{\"name\":\"x\",\"url\":\"http://x\"}", bearer(tokenOf("admin", "password", "{}"))).status());
    }

    @Test
    void appliesTheChangesOfAPeer() throws Exception {
        String service = serviceAdminToken("router@fed3");
        String user = "{\"username\":\"fed-dave\",\"email\":\"dave@example.com\",\"realm\":\"INTERNAL\",\"status\":\"ENABLED\",\"customData\":{},\"groups\":[]}";
        // The federation sync endpoint takes an array of changes; each change names the entity
        // type, the action, the entity name and, for an upsert, the full entity.
        Answer applied = call("POST", "/v1/system/federation/sync",
                "[{\"entity_type\":\"user\",\"action\":\"upsert\",\"name\":\"fed-dave\",\"entity\":" + user + "}]", jsonBearer(service));
        assertEquals(202, applied.status(), applied.body());
        assertEquals("dave@example.com", usersService.findByUsername("fed-dave").getEmail());

        // The system sync endpoint takes one change object instead of an array; here it deletes
        // the user created just above.
        Answer synced = call("POST", "/v1/system/sync", "{\"entity_type\":\"user\",\"action\":\"delete\",\"name\":\"fed-dave\"}", bearer(service));
        assertEquals(202, synced.status(), synced.body());
        assertTrue(usersService.findOptionalUser("fed-dave").isEmpty());

        // An unknown entity type is rejected with 400, as is a bare JSON string where an array is
        // expected.
        assertEquals(400, call("POST", "/v1/system/federation/sync", "{\"entity_type\":\"robot\",\"action\":\"upsert\",\"name\":\"r\"}", bearer(service)).status());
        assertEquals(400, call("POST", "/v1/system/federation/sync", "\"text\"", jsonBearer(service)).status());
        String admin = tokenOf("admin", "password", "{}");
        // Both sync endpoints refuse the plain admin token.
        assertEquals(403, call("POST", "/v1/system/federation/sync", "[]", jsonBearer(admin)).status());
        assertEquals(403, call("POST", "/v1/system/sync", "{\"entity_type\":\"user\",\"action\":\"delete\",\"name\":\"x\"}", bearer(admin)).status());
    }

    @Test
    void aSyncedUserWithoutCustomDataOrGroupsIsListed() throws Exception {
        // The entity carries only username and email; the test checks that a user synced without
        // custom data or groups can still be listed.
        String user = "{\"username\":\"fed-gus\",\"email\":\"gus@example.com\"}";
        assertEquals(202, call("POST", "/v1/system/sync", "{\"entity_type\":\"user\",\"action\":\"upsert\",\"name\":\"fed-gus\",\"entity\":" + user + "}",
                bearer(serviceAdminToken("router@fed4"))).status());
        Answer users = call("GET", "/v1/users", null, bearer(tokenOf("admin", "password", "{}")));
        assertEquals(200, users.status(), users.body());
        assertTrue(users.body().contains("\"fed-gus\""));
    }
}
