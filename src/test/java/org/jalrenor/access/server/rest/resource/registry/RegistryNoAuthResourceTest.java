/*
 * Checks the join endpoints that a service calls with a JWT signed by the key in
 * etc/security/join.key, which needs no prior authentication. A successful join returns an access
 * token that lets the service act for existing users through the X-Origin-Username header, and
 * also act in its own right. The router variant answers the token as plain text, and bad keys,
 * malformed bodies and expired requests are refused with 401.
 */
package org.jalrenor.access.server.rest.resource.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class RegistryNoAuthResourceTest extends AccessServerTestBase {

    /**
     * Builds the header name/value array that call takes: the service's own bearer token, plus the
     * user it acts for.
     */
    private static String[] impersonating(String serviceToken, String username) {
        return new String[]{"Authorization", "Bearer " + serviceToken, "X-Origin-Username", username};
    }

    private String joinKey() throws Exception {
        return Files.readString(HOME.resolve("etc/security/join.key")).trim();
    }

    @Test
    void joinedServiceIsAServiceAdminAndActsForUsers() throws Exception {
        Answer joined = call("POST", "/v1/registry/join", joinRequest(joinKey(), "router@01"));
        assertEquals(201, joined.status(), joined.body());
        String service = joined.json().get("access_token").asText();

        // An unknown user name gives 400; once createUser has made carol, the same impersonated
        // call answers 200 with a token in her name.
        assertEquals(400, call("POST", "/v1/tokens", "{}", impersonating(service, "nobody")).status());
        createUser("carol", "carol-pass");
        Answer asCarol = call("POST", "/v1/tokens", "{}", impersonating(service, "carol"));
        assertEquals(200, asCarol.status(), asCarol.body());
        assertEquals("carol", asCarol.json().get("username").asText());

        String carolToken = tokenOf("carol", "carol-pass", "{}");
        // Acting as carol, the service is refused (403) when revoking carol's token; with only its
        // own bearer it succeeds with 200.
        assertEquals(403, call("DELETE", "/v1/tokens/revoke", "{\"token\":\"" + carolToken + "\"}", impersonating(service, "carol")).status());
        assertEquals(200, call("DELETE", "/v1/tokens/revoke", "{\"token\":\"" + carolToken + "\"}", bearer(service)).status());
    }

    @Test
    void routerJoinAnswersTheTokenAsTextAndAWrongKeyIsRefused() throws Exception {
        Answer router = call("POST", "/v1/registry/join/router", joinRequest(joinKey(), "router@02"));
        assertEquals(200, router.status(), router.body());
        // A compact JWT is three parts joined by two dots, so the plain-text body is checked to
        // have exactly that shape.
        assertEquals(2, router.body().chars().filter(c -> c == '.').count());

        // A well-formed hex key that is not the one in join.key, so the join is refused with 401.
        String wrongKey = HexFormat.of().formatHex(new byte[32]);
        assertEquals(401, call("POST", "/v1/registry/join", joinRequest(wrongKey, "router@03")).status());
        assertEquals(401, call("POST", "/v1/registry/join", "not a jwt").status());
        // An exp claim at the epoch makes the request already expired, so even the right key is
        // refused.
        assertEquals(401, call("POST", "/v1/registry/join", joinRequest(joinKey(), "router@04", Map.of("exp", new Date(0)))).status());
    }
}
