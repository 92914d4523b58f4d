/*
 * Exercises the service token endpoint under /v1/oauth/token by sending HTTP calls to the test
 * server. Before each test, serviceAdmin fetches a fresh service-admin token, and nearly every
 * call sends it as a bearer. issue posts a JSON or form-encoded body, requires a 200 and returns
 * the parsed reply. tokenIdOf takes the jti claim out of an access token; HEAD, DELETE and the
 * listings identify a token by that id, while revocation takes the whole token string. lists
 * searches a listing's tokens array for one such id.
 */
package org.jalrenor.access.server.rest.resource.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;
import java.util.stream.StreamSupport;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The token endpoint of services, /v1/oauth/token.
 */
class OAuthTokenSubResourceTest extends AccessServerTestBase {

    /**
     * Subject of the tokens in the first three tests; it is also pasted verbatim into the subject
     * listing path.
     */
    private static final String SUBJECT = "jfrt@01oauth/users/otto";

    /**
     * Raw service-admin token, replaced before each test, so no test depends on another's token.
     */
    private String service;

    @BeforeEach
    void serviceAdmin() throws Exception {
        service = serviceAdminToken("router@oauth-tokens");
    }

    /**
     * The reply body is passed as the assertion message, so a failed issue shows the server's
     * error text instead of only the status.
     */
    private JsonNode issue(String body) throws Exception {
        Answer issued = call("POST", "/v1/oauth/token", body, bearer(service));
        assertEquals(200, issued.status(), issued.body());
        return issued.json();
    }

    /**
     * Splits the token on dots and Base64url-decodes the second segment, the claims, then reads
     * jti as text; a token with no dot makes parts[1] throw ArrayIndexOutOfBoundsException.
     */
    private static String tokenIdOf(String accessToken) throws Exception {
        String[] parts = accessToken.split("\\.");
        return JSON.readTree(Base64.getUrlDecoder().decode(parts[1])).get("jti").asText();
    }

    /**
     * True when any entry of the tokens array has a token_id equal to tokenId; a reply without a
     * tokens member fails with a NullPointerException rather than returning false.
     */
    private static boolean lists(JsonNode tokens, String tokenId) {
        return StreamSupport.stream(tokens.get("tokens").spliterator(), false).anyMatch(token -> tokenId.equals(token.get("token_id").asText()));
    }

    @Test
    void issuesListsChecksAndRevokesATokenForASubject() throws Exception {
        // expires_in is set to 600 so the reply's expires_in can be compared exactly with what was
        // asked.
        JsonNode token = issue("{\"grant_type\":\"client_credentials\",\"username\":\"" + SUBJECT + "\",\"scope\":\"applied-permissions/user\",\"expires_in\":600}");
        assertEquals("Bearer", token.get("token_type").asText());
        assertEquals(600, token.get("expires_in").asLong());
        String tokenId = tokenIdOf(token.get("access_token").asText());

        // HEAD on the id reports existence only through the status: 200 while the token is stored,
        // 404 once it is revoked or deleted.
        assertEquals(200, call("HEAD", "/v1/oauth/token/" + tokenId, null, bearer(service)).status());
        assertTrue(lists(call("GET", "/v1/oauth/token", null, bearer(service)).json(), tokenId));
        assertTrue(lists(call("GET", "/v1/oauth/token/subject/" + SUBJECT, null, bearer(service)).json(), tokenId));

        // Revoking takes the full access token, not its id; afterwards HEAD turns 404, and a
        // second revoke of the same token is also 404 rather than a repeated 200.
        Answer revoked = call("POST", "/v1/oauth/token/revoke", "{\"token\":\"" + token.get("access_token").asText() + "\"}", bearer(service));
        assertEquals(200, revoked.status(), revoked.body());
        assertEquals("Token revoked", revoked.json().get("message").asText());
        assertEquals(404, call("HEAD", "/v1/oauth/token/" + tokenId, null, bearer(service)).status());
        assertEquals(404, call("POST", "/v1/oauth/token/revoke", "{\"token\":\"" + token.get("access_token").asText() + "\"}", bearer(service)).status());
    }

    @Test
    void formsIssueRefreshAndRevoke() throws Exception {
        // The same kind of grant sent form-encoded, which the endpoint accepts as well as JSON.
        JsonNode token = issue("grant_type=client_credentials&username=" + SUBJECT + "&scope=applied-permissions/user");
        // A refresh returns a different access token, and the old token's id then answers 404, so
        // the refresh replaces the token instead of adding one beside it.
        JsonNode refreshed = issue("grant_type=refresh_token&refresh_token=" + token.get("refresh_token").asText());
        assertNotEquals(token.get("access_token").asText(), refreshed.get("access_token").asText());
        assertEquals(404, call("HEAD", "/v1/oauth/token/" + tokenIdOf(token.get("access_token").asText()), null, bearer(service)).status());

        // A refresh token can be revoked when flagged by token_type_hint; a form carrying only the
        // hint, with no token parameter, gets 400.
        Answer revoked = call("POST", "/v1/oauth/token/revoke", "token=" + refreshed.get("refresh_token").asText() + "&token_type_hint=refresh_token", bearer(service));
        assertEquals(200, revoked.status(), revoked.body());
        assertEquals(400, call("POST", "/v1/oauth/token/revoke", "token_type_hint=access_token", bearer(service)).status());
    }

    @Test
    void refusesOtherCallersAndBadRequests() throws Exception {
        // Only the caller differs in the next two calls: a platform admin's token is refused with
        // 403, and no Authorization header at all gives 401.
        String body = "{\"username\":\"" + SUBJECT + "\"}";
        assertEquals(403, call("POST", "/v1/oauth/token", body, bearer(tokenOf("admin", "password", "{}"))).status());
        assertEquals(401, call("POST", "/v1/oauth/token", body).status());

        // Refused grants still come back as 400 with an OAuth-style error code in the error
        // member.
        Answer unsupported = call("POST", "/v1/oauth/token", "{\"grant_type\":\"password\",\"username\":\"" + SUBJECT + "\"}", bearer(service));
        assertEquals(400, unsupported.status());
        assertEquals("unsupported_grant_type", unsupported.json().get("error").asText());
        // The body gives no scope, and the reply's error is invalid_scope.
        Answer noScope = call("POST", "/v1/oauth/token", "{\"username\":\"jfrt@01oauth\"}", bearer(service));
        assertEquals("invalid_scope", noScope.json().get("error").asText());
        // An unknown refresh token yields invalid_request, not a 404.
        Answer badRefresh = call("POST", "/v1/oauth/token", "{\"grant_type\":\"refresh_token\",\"refresh_token\":\"nope\"}", bearer(service));
        assertEquals("invalid_request", badRefresh.json().get("error").asText());
        // A literal JSON null body, sent through the overload of call that takes explicit header
        // name and value pairs, is answered with invalid_request.
        assertEquals("invalid_request", call("POST", "/v1/oauth/token", "null", "Authorization", "Bearer " + service, "Content-Type", "application/json").json().get("error").asText());
    }

    @Test
    void deletesTokensByIdByUserAndByUserAndScope() throws Exception {
        // A separate subject keeps the deletions below from removing tokens that the other tests
        // check.
        String subject = "jfrt@01oauth/users/dora";
        // These bodies carry no grant_type. Two of the three tokens share the user scope, so a
        // delete by user and scope can be told apart from a delete by user alone.
        String first = tokenIdOf(issue("{\"username\":\"" + subject + "\",\"scope\":\"applied-permissions/user\"}").get("access_token").asText());
        String second = tokenIdOf(issue("{\"username\":\"" + subject + "\",\"scope\":\"applied-permissions/groups:readers\"}").get("access_token").asText());
        String third = tokenIdOf(issue("{\"username\":\"" + subject + "\",\"scope\":\"applied-permissions/user\"}").get("access_token").asText());

        // Deleting by token id succeeds with 204 once; the same id then gives 404.
        assertEquals(204, call("DELETE", "/v1/oauth/token/" + third, null, bearer(service)).status());
        assertEquals(404, call("DELETE", "/v1/oauth/token/" + third, null, bearer(service)).status());

        // The username path takes the bare name, not the full subject. Only the groups:readers
        // token goes; the HEAD checks show second gone and first still stored.
        assertEquals(204, call("DELETE", "/v1/oauth/token/username/dora/applied-permissions/groups:readers", null, bearer(service)).status());
        assertEquals(404, call("HEAD", "/v1/oauth/token/" + second, null, bearer(service)).status());
        assertEquals(200, call("HEAD", "/v1/oauth/token/" + first, null, bearer(service)).status());

        // Deleting by username alone removes the rest, so the subject's listing ends with an empty
        // tokens array.
        assertEquals(204, call("DELETE", "/v1/oauth/token/username/dora", null, bearer(service)).status());
        assertEquals(0, call("GET", "/v1/oauth/token/subject/" + subject, null, bearer(service)).json().get("tokens").size());
    }
}
