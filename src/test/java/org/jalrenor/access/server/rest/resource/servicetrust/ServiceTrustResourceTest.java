/*
 * Tests service-trust pairing: an admin asks for a pairing token for a use case and then exchanges
 * it for user access tokens. The exchange acts for the admin by default or for a named subject,
 * and only for the target the pairing was made for. Unknown use cases, overlong subjects, callers
 * with no pairing token and revoked pairing tokens are refused.
 */
package org.jalrenor.access.server.rest.resource.servicetrust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nimbusds.jwt.SignedJWT;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class ServiceTrustResourceTest extends AccessServerTestBase {

    /**
     * Requests a pairing token for the use case with the admin's token, asserting 200, and returns
     * pairing_token.
     */
    private String pairingToken(String useCase) throws Exception {
        Answer pairing = call("POST", "/v1/service_trust/pairing/" + useCase, null, bearer(tokenOf("admin", "password", "{}")));
        assertEquals(200, pairing.status(), pairing.body());
        return pairing.json().get("pairing_token").asText();
    }

    @Test
    void adminPairsAndThePairingTokenIsExchangedForUserTokens() throws Exception {
        String[] pairing = bearer(pairingToken("ide"));
        // Without a subject the exchange answers a token for the admin, and /v1/tokens/me accepts
        // that token.
        Answer exchanged = call("POST", "/v1/service_trust/exchange", "{\"target\":\"ide\"}", pairing);
        assertEquals(200, exchanged.status(), exchanged.body());
        assertEquals("admin", exchanged.json().get("username").asText());
        assertEquals(200, call("GET", "/v1/tokens/me", null, bearer(exchanged.json().get("access_token").asText())).status());

        createUser("st-sam", "Sam-pass1");
        // A subject names another existing user, and the token is issued in that user's name.
        Answer forSam = call("POST", "/v1/service_trust/exchange", "{\"subject\":\"st-sam\",\"target\":\"ide\"}", pairing);
        assertEquals("st-sam", forSam.json().get("username").asText());
    }

    @Test
    void refusesOtherUseCasesAndCallersWithoutAPairingToken() throws Exception {
        String[] pairing = bearer(pairingToken("ide"));
        // A pairing for ide cannot exchange for ci (403), and the unknown target mail is refused
        // with 400.
        assertEquals(403, call("POST", "/v1/service_trust/exchange", "{\"target\":\"ci\"}", pairing).status());
        assertEquals(400, call("POST", "/v1/service_trust/exchange", "{\"target\":\"mail\"}", pairing).status());
        // A subject of 501 characters is refused.
        assertEquals(400, call("POST", "/v1/service_trust/exchange", "{\"subject\":\"" + "s".repeat(501) + "\",\"target\":\"ide\"}", pairing).status());
        // Pairing for an unknown use case answers 404.
        assertEquals(404, call("POST", "/v1/service_trust/pairing/mail", null, bearer(tokenOf("admin", "password", "{}"))).status());

        createUser("st-tom", "Tom-pass1");
        String[] tom = bearer(tokenOf("st-tom", "Tom-pass1", "{}"));
        assertEquals(403, call("POST", "/v1/service_trust/pairing/ide", null, tom).status());
        assertEquals(403, call("POST", "/v1/service_trust/exchange", "{\"target\":\"ide\"}", tom).status());
        // With no token at all the exchange answers 401, not 403.
        assertEquals(401, call("POST", "/v1/service_trust/exchange", "{\"target\":\"ide\"}").status());
    }

    @Test
    void aRevokedPairingTokenNoLongerExchanges() throws Exception {
        String pairing = pairingToken("ci");
        // The pairing token's jti claim is the id used in the token revoke path.
        String tokenId = SignedJWT.parse(pairing).getJWTClaimsSet().getJWTID();
        assertEquals(200, call("DELETE", "/v1/tokens/" + tokenId, null, bearer(tokenOf("admin", "password", "{}"))).status());
        // Once revoked, the same pairing token is rejected with 401.
        assertEquals(401, call("POST", "/v1/service_trust/exchange", "{\"target\":\"ci\"}", bearer(pairing)).status());
    }
}
