/*
 * Tests the topology listing and service removal after services join through the registry. join
 * posts a join request signed with the key read from the server home, and service() picks one
 * entry out of a topology answer by service id. Services joined on the same node id as a router
 * are listed with that router, and the extra fields appear only in the enriched view.
 */
package org.jalrenor.access.server.rest.resource.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class TopologyResourceTest extends AccessServerTestBase {

    /**
     * Reads the join key on every call, trimmed of its line end, and returns the raw response
     * body.
     */
    private String join(String path, String serviceId, Map<String, Object> claims) throws Exception {
        return call("POST", path, joinRequest(Files.readString(HOME.resolve("etc/security/join.key")).trim(), serviceId, claims)).body();
    }

    /**
     * Returns null when no service matches, which the removal test uses to check that a service is
     * gone.
     */
    private static JsonNode service(JsonNode topology, String serviceId) {
        for (JsonNode service : topology.get("services")) {
            if (service.get("service_id").asText().equals(serviceId)) {
                return service;
            }
        }
        return null;
    }

    @Test
    void listsTheJoinedServicesWithTheirRouterAndEndpointsForServiceAdminsOnly() throws Exception {
        // Joins a service with an IP and one endpoint; the router then joins with the same node
        // id, which is how the service gets its router_id.
        String service = join("/v1/registry/join", "artifactory@topo", Map.of("node_id", "topo-node", "ip", "10.1.2.3",
                "endpoints", List.of(Map.of("port", 8081, "secure", false, "paths", List.of("/artifactory")))));
        String token = JSON.readTree(service).get("access_token").asText();
        join("/v1/registry/join/router", "router@topo", Map.of("node_id", "topo-node"));

        // The enriched view is requested with the joined service's own token and shows the router,
        // the IP and the endpoints as sent.
        Answer enriched = call("GET", "/v1/topology?enriched=true", null, bearer(token));
        assertEquals(200, enriched.status(), enriched.body());
        JsonNode artifactory = service(enriched.json(), "artifactory@topo");
        assertEquals("router@topo", artifactory.get("router_id").asText());
        assertEquals("10.1.2.3", artifactory.get("ip").asText());
        assertEquals("[{\"port\":8081,\"secure\":false,\"paths\":[\"/artifactory\"]}]", artifactory.get("endpoints").toString());

        // The plain view, fetched without authentication, carries neither endpoints nor router_id.
        JsonNode plain = service(call("GET", "/v1/topology", null).json(), "artifactory@topo");
        assertNull(plain.get("endpoints"));
        assertFalse(plain.has("router_id"));
    }

    @Test
    void serviceAdminRemovesAServiceFromItsNode() throws Exception {
        join("/v1/registry/join", "xray@topo-del", Map.of("node_id", "topo-del-node"));
        String[] admin = bearer(serviceAdminToken("router@topo-del"));
        createUser("topo-tina", "Tina-pass1");
        String[] tina = bearer(tokenOf("topo-tina", "Tina-pass1", "{}"));

        // Removal is addressed by service id and node id; a plain user gets 403, a service admin
        // 204, and a second removal 404.
        assertEquals(403, call("DELETE", "/v1/topology/xray@topo-del/topo-del-node", null, tina).status());
        assertEquals(204, call("DELETE", "/v1/topology/xray@topo-del/topo-del-node", null, admin).status());
        assertNull(service(call("GET", "/v1/topology", null).json(), "xray@topo-del"));
        assertEquals(404, call("DELETE", "/v1/topology/xray@topo-del/topo-del-node", null, admin).status());
    }
}
