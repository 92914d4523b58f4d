/*
 * Drives the SCIM 2.0 user and group endpoints and their discovery documents with a token granted
 * SCIM scopes. Before each test a service admin obtains that token by a client_credentials grant,
 * and each test chains create, lookup, filter, replace, patch and delete calls. Errors come back
 * as SCIM error bodies whose status field repeats the HTTP status. A plain user token is refused,
 * and a read-only scope allows GET but not DELETE.
 */
package org.jalrenor.access.server.rest.resource.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.model.User;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SCIM 2.0 under /v1/scim/v2, with a token of the scopes system:identities:r|w|d.
 */
class ScimResourcesTest extends AccessServerTestBase {

    private static final String USERS = "/v1/scim/v2/Users";
    private static final String GROUPS = "/v1/scim/v2/Groups";

    /**
     * Bearer headers for a token with read, write and delete scopes, renewed before each test.
     */
    private String[] scim;

    @BeforeEach
    void scimToken() throws Exception {
        scim = bearer(tokenWithScope("system:identities:rwd"));
    }

    /**
     * Asks /v1/oauth/token, with the service admin's bearer, for a client_credentials token for
     * idp@scimtest with the given scope, and returns its access_token.
     */
    private String tokenWithScope(String scope) throws Exception {
        String body = "{\"grant_type\":\"client_credentials\",\"username\":\"idp@scimtest\",\"scope\":\"" + scope + "\"}";
        return call("POST", "/v1/oauth/token", body, bearer(serviceAdminToken("router@scimtest"))).json().get("access_token").asText();
    }

    /**
     * Asserts the status, showing the body on failure, and returns the parsed body for further
     * checks.
     */
    private JsonNode ok(int status, Answer answer) throws Exception {
        assertEquals(status, answer.status(), answer.body());
        return answer.json();
    }

    @Test
    void usersAreCreatedFoundReplacedPatchedAndDeleted() throws Exception {
        String user = "{\"userName\":\"scim-carol\",\"emails\":[{\"value\":\"c@example.com\",\"primary\":true}]}";
        // The SCIM id of a created user is its userName.
        assertEquals("scim-carol", ok(201, call("POST", USERS, user, scim)).get("id").asText());
        // Users made through SCIM are stored in the SCIM realm.
        assertEquals(Realm.SCIM, usersService.findByUsername("scim-carol").getRealm());
        JsonNode conflict = ok(409, call("POST", USERS, user, scim));
        // A duplicate userName gives 409, and the SCIM error body repeats 409 in status.
        assertEquals(409, conflict.get("status").asInt());

        assertEquals("c@example.com", ok(200, call("GET", USERS + "/scim-carol", null, scim)).at("/emails/0/value").asText());
        // The URL-encoded filter is userName eq "SCIM-carol"; it finds scim-carol despite the
        // case, and excludedAttributes drops emails from the result.
        JsonNode found = ok(200, call("GET", USERS + "?filter=userName%20eq%20%22SCIM-carol%22&excludedAttributes=emails", null, scim));
        assertEquals(1, found.get("totalResults").asInt());
        assertEquals("scim-carol", found.at("/Resources/0/userName").asText());
        assertEquals(true, found.at("/Resources/0/emails").isMissingNode());

        JsonNode replaced = ok(200, call("PUT", USERS + "/scim-carol", "{\"userName\":\"scim-carol\",\"emails\":[{\"value\":\"d@example.com\"}]}", scim));
        assertEquals("d@example.com", replaced.at("/emails/0/value").asText());
        // A PUT body whose userName differs from the id in the path is refused.
        assertEquals(400, call("PUT", USERS + "/scim-carol", "{\"userName\":\"scim-dave\"}", scim).status());

        // The op "Replace" and the string "False" are accepted despite their case; the user
        // becomes disabled and loses its email.
        String disable = "{\"Operations\":[{\"op\":\"Replace\",\"path\":\"active\",\"value\":\"False\"},{\"op\":\"remove\",\"path\":\"emails\"}]}";
        assertEquals(false, ok(200, call("PATCH", USERS + "/scim-carol", disable, scim)).get("active").asBoolean());
        User patched = usersService.findByUsername("scim-carol");
        assertEquals(UserStatus.DISABLED, patched.getStatus());
        assertEquals(null, patched.getEmail());
        // Removing name is refused with 400.
        assertEquals(400, call("PATCH", USERS + "/scim-carol", "{\"Operations\":[{\"op\":\"remove\",\"path\":\"name\"}]}", scim).status());

        assertEquals(204, call("DELETE", USERS + "/scim-carol", null, scim).status());
        // After deletion, GET gives 404 with the same status in the SCIM error body.
        assertEquals(404, ok(404, call("GET", USERS + "/scim-carol", null, scim)).get("status").asInt());
    }

    @Test
    void groupsAreCreatedFoundPatchedReplacedAndDeleted() throws Exception {
        createUser("scim-erin", "Erin-pass1");
        createUser("scim-finn", "Finn-pass1");
        // Members are named by username in value; scim-erin was created above, so the group is
        // created with her.
        String group = "{\"displayName\":\"scim-ops\",\"members\":[{\"value\":\"scim-erin\"}]}";
        assertEquals("scim-erin", ok(201, call("POST", GROUPS, group, scim)).at("/members/0/value").asText());
        assertEquals(409, call("POST", GROUPS, group, scim).status());
        // A member that does not exist makes the create fail with 404, and the next GET shows that
        // no group scim-none was stored.
        assertEquals(404, call("POST", GROUPS, "{\"displayName\":\"scim-none\",\"members\":[{\"value\":\"scim-nobody\"}]}", scim).status());
        assertEquals(404, ok(404, call("GET", GROUPS + "/scim-none", null, scim)).get("status").asInt());

        // applied in request order: all members out, then scim-finn in
        String swap = "{\"Operations\":[{\"op\":\"remove\",\"path\":\"members\"},{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"scim-finn\"}]},"
                + "{\"op\":\"replace\",\"path\":\"description\",\"value\":\"Ops\"}]}";
        JsonNode patched = ok(200, call("PATCH", GROUPS + "/scim-ops", swap, scim));
        assertEquals("scim-finn", patched.at("/members/0/value").asText());
        // Only scim-finn remains, since the remove emptied the list before the add.
        assertEquals(1, patched.get("members").size());
        assertEquals("Ops", patched.get("description").asText());
        // displayName cannot be changed by PATCH.
        assertEquals(400, call("PATCH", GROUPS + "/scim-ops", "{\"Operations\":[{\"op\":\"replace\",\"path\":\"displayName\",\"value\":\"x\"}]}", scim).status());

        JsonNode replaced = ok(200, call("PUT", GROUPS + "/scim-ops", "{\"displayName\":\"scim-ops\",\"members\":[{\"value\":\"scim-erin\"}]}", scim));
        assertEquals("scim-erin", replaced.at("/members/0/value").asText());
        JsonNode found = ok(200, call("GET", GROUPS + "?filter=displayName%20eq%20%22scim-ops%22", null, scim));
        assertEquals(1, found.get("totalResults").asInt());
        // Only eq filters are shown to work; the co operator is refused with 400.
        assertEquals(400, call("GET", GROUPS + "?filter=displayName%20co%20%22ops%22", null, scim).status());

        assertEquals(204, call("DELETE", GROUPS + "/scim-ops", null, scim).status());
        assertEquals(404, call("GET", GROUPS + "/scim-ops", null, scim).status());
    }

    @Test
    void describesTheService() throws Exception {
        JsonNode types = ok(200, call("GET", "/v1/scim/v2/ResourceTypes", null, scim));
        // The ResourceTypes list answers with paging fields: two items per page, starting at index
        // 1.
        assertEquals(2, types.get("itemsPerPage").asInt());
        assertEquals(1, types.get("startIndex").asInt());
        assertEquals(2, ok(200, call("GET", "/v1/scim/v2/Schemas", null, scim)).get("totalResults").asInt());
        assertEquals("Group", ok(200, call("GET", "/v1/scim/v2/Schemas/urn:ietf:params:scim:schemas:core:2.0:Group", null, scim)).get("name").asText());
        // An unknown schema id answers 404.
        assertEquals(404, call("GET", "/v1/scim/v2/Schemas/unknown", null, scim).status());
        assertEquals(true, ok(200, call("GET", "/v1/scim/v2/ServiceProviderConfig", null, scim)).at("/patch/supported").asBoolean());
        // The plural ServiceProviderConfigs path answers as well.
        assertEquals(200, call("GET", "/v1/scim/v2/ServiceProviderConfigs", null, scim).status());
    }

    @Test
    void needsTheScopes() throws Exception {
        createUser("scim-gus", "Gus-pass1");
        // A user token without the identity scopes is refused.
        assertEquals(403, call("GET", USERS, null, bearer(tokenOf("scim-gus", "Gus-pass1", "{}"))).status());
        // The r scope allows reading a user but not deleting one.
        String[] reader = bearer(tokenWithScope("system:identities:r"));
        assertEquals(200, call("GET", USERS + "/scim-gus", null, reader).status());
        assertEquals(403, call("DELETE", USERS + "/scim-gus", null, reader).status());
    }
}
