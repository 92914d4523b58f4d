/*
 * Tests token issuing, use, refresh, listing and revocation over /v1/tokens with two users created
 * before each test. Tokens are obtained with basic credentials or through tokenOf, whose third
 * argument is the request body. A token's later effect is checked by calling /v1/tokens/me with
 * it. Tests compare results for owners, other users and the admin.
 */
package org.jalrenor.access.server.rest.resource.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TokensResourceTest extends AccessServerTestBase {

    /**
     * Runs before every test, so alice and bob exist in each one.
     */
    @BeforeEach
    void users() {
        createUser("alice", "alice-pass");
        createUser("bob", "bob-pass");
    }

    @Test
    void createsTokenFromFormAndJsonThatAuthenticatesLaterRequests() throws Exception {
        // The body is form-encoded; the answer echoes the username and the requested 600 second
        // lifetime and, since refreshable is true, includes a refresh token.
        Answer created = call("POST", "/v1/tokens", "description=form&refreshable=true&expires_in=600", basic("alice", "alice-pass"));
        assertEquals(200, created.status(), created.body());
        JsonNode token = created.json();
        assertEquals("alice", token.get("username").asText());
        assertEquals(600, token.get("expires_in").asLong());
        assertNotNull(token.get("refresh_token").textValue());

        // /me reports the token_id and description of the token used to call it.
        Answer me = call("GET", "/v1/tokens/me", null, bearer(token.get("access_token").asText()));
        assertEquals(200, me.status(), me.body());
        assertEquals(token.get("token_id").asText(), me.json().get("token_id").asText());
        assertEquals("form", me.json().get("description").asText());

        // With include_reference_token, a reference token is returned as well, and it
        // authenticates like the access token.
        Answer json = call("POST", "/v1/tokens", "{\"description\":\"json\",\"include_reference_token\":true}", basic("alice", "alice-pass"));
        assertEquals(200, json.status(), json.body());
        assertEquals(200, call("GET", "/v1/tokens/me", null, bearer(json.json().get("reference_token").asText())).status());
    }

    @Test
    void refusesWrongCredentialsBadSignatureAndBasicWhereNotAllowed() throws Exception {
        // Wrong password and unknown user both give 401; listing tokens refuses basic
        // authentication and anonymous calls alike.
        assertEquals(401, call("POST", "/v1/tokens", "{}", basic("alice", "wrong")).status());
        assertEquals(401, call("POST", "/v1/tokens", "{}", basic("nobody", "alice-pass")).status());
        assertEquals(401, call("GET", "/v1/tokens", null, basic("alice", "alice-pass")).status());
        assertEquals(401, call("GET", "/v1/tokens", null).status());

        String token = tokenOf("alice", "alice-pass", "{}");
        // The token has three dot-separated parts; the last two characters of the middle part are
        // replaced while the signature is kept, so the signature no longer matches the content and
        // the token is refused.
        String[] parts = token.split("\\.");
        String forged = parts[0] + "." + parts[1].substring(0, parts[1].length() - 2) + "fQ." + parts[2];
        assertEquals(401, call("GET", "/v1/tokens/me", null, bearer(forged)).status());
        assertEquals(401, call("GET", "/v1/tokens/me", null, bearer("not-a-token")).status());
    }

    @Test
    void expiredTokenIsAcceptedOnlyToRefresh() throws Exception {
        // A one second lifetime and a 1.5 second sleep make the token expire before the next
        // calls.
        Answer created = call("POST", "/v1/tokens", "{\"expires_in\":1,\"refreshable\":true}", basic("alice", "alice-pass"));
        String token = created.json().get("access_token").asText();
        String refreshToken = created.json().get("refresh_token").asText();
        Thread.sleep(1500);

        assertEquals(401, call("GET", "/v1/tokens/me", null, bearer(token)).status());
        // The expired token can't be used to get a new token in the normal way, and a wrong
        // refresh token gives 400 rather than 401.
        assertEquals(401, call("POST", "/v1/tokens", "{}", bearer(token)).status());
        assertEquals(400, call("POST", "/v1/tokens", "grant_type=refresh_token&refresh_token=wrong", bearer(token)).status());

        // With the expired token as bearer and the right refresh token, a new working access token
        // is issued.
        Answer refreshed = call("POST", "/v1/tokens", "grant_type=refresh_token&refresh_token=" + refreshToken, bearer(token));
        assertEquals(200, refreshed.status(), refreshed.body());
        assertEquals(200, call("GET", "/v1/tokens/me", null, bearer(refreshed.json().get("access_token").asText())).status());
        // Reusing the same refresh token fails, so each refresh token works only once.
        assertEquals(401, call("POST", "/v1/tokens", "grant_type=refresh_token&refresh_token=" + refreshToken, bearer(token)).status());
    }

    @Test
    void listsOnlyTheCallersTokensUnlessAdminWithFilters() throws Exception {
        String alice = tokenOf("alice", "alice-pass", "description=listed&refreshable=true");
        tokenOf("bob", "bob-pass", "description=listed");

        // Only checks that each returned token belongs to alice, and at least one exists, rather
        // than an exact count.
        JsonNode own = call("GET", "/v1/tokens?description=listed", null, bearer(alice)).json().get("tokens");
        assertTrue(own.size() >= 1);
        own.forEach(token -> assertTrue(token.get("subject").asText().endsWith("/users/alice")));

        String admin = tokenOf("admin", "password", "{}");
        // The admin may filter by another user's name and by refreshable; an unknown order_by is a
        // 400.
        JsonNode bobs = call("GET", "/v1/tokens?username=bob&refreshable=false", null, bearer(admin)).json().get("tokens");
        assertTrue(bobs.size() >= 1);
        bobs.forEach(token -> assertTrue(token.get("subject").asText().endsWith("/users/bob")));
        assertEquals(400, call("GET", "/v1/tokens?order_by=nothing", null, bearer(admin)).status());
    }

    @Test
    void revokedTokenNoLongerAuthenticates() throws Exception {
        String alice = tokenOf("alice", "alice-pass", "{}");
        String other = tokenOf("alice", "alice-pass", "{}");
        String otherId = call("GET", "/v1/tokens/me", null, bearer(other)).json().get("token_id").asText();
        String bob = tokenOf("bob", "bob-pass", "{}");

        // Bob's delete of alice's token answers 204, yet alice's own delete still answers 200 and
        // only then is the token refused, so bob's call removed nothing.
        assertEquals(204, call("DELETE", "/v1/tokens/" + otherId, null, bearer(bob)).status());
        assertEquals(200, call("DELETE", "/v1/tokens/" + otherId, null, bearer(alice)).status());
        assertEquals(401, call("GET", "/v1/tokens/me", null, bearer(other)).status());

        // Revoking by token value is refused for a plain user and allowed for the admin.
        assertEquals(403, call("DELETE", "/v1/tokens/revoke", "{\"token\":\"" + bob + "\"}", bearer(alice)).status());
        String admin = tokenOf("admin", "password", "{}");
        Answer revoked = call("DELETE", "/v1/tokens/revoke", "{\"token\":\"" + bob + "\"}", bearer(admin));
        assertEquals(200, revoked.status(), revoked.body());
        assertEquals(401, call("GET", "/v1/tokens/me", null, bearer(bob)).status());
    }

    @Test
    void onlyAnAdminGetsTheAdminScopeOrTokensForOthers() throws Exception {
        // A non-admin asking for the admin scope gets 400 with error invalid_scope, and asking for
        // a token for another user also gives 400.
        Answer scope = call("POST", "/v1/tokens", "scope=applied-permissions/admin", basic("alice", "alice-pass"));
        assertEquals(400, scope.status());
        assertEquals("invalid_scope", scope.json().get("error").asText());
        assertEquals(400, call("POST", "/v1/tokens", "username=bob", basic("alice", "alice-pass")).status());

        // The admin may request a token for bob, but grant_type=password is rejected with 400.
        Answer forBob = call("POST", "/v1/tokens", "username=bob", basic("admin", "password"));
        assertEquals(200, forBob.status(), forBob.body());
        assertEquals("bob", forBob.json().get("username").asText());
        assertEquals(400, call("POST", "/v1/tokens", "grant_type=password", basic("admin", "password")).status());
    }
}
