/*
 * Drives token creation, paging and revocation at /ui/tokens with a service-admin token made
 * before each test and a header naming the user the call acts for. One test lists a user's tokens
 * by pattern and walks them with cursors. The other shows a project admin limited to tokens scoped
 * to its project.
 */
package org.jalrenor.access.server.rest.resource.ui.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The UI's tokens at /ui/tokens, called as the UI calls them: a service-admin token acting for a
 * user.
 */
class UiTokensResourceTest extends AccessServerTestBase {

    private String serviceAdmin;

    @BeforeEach
    void serviceAdmin() throws Exception {
        serviceAdmin = serviceAdminToken("router@uipt");
    }

    /**
     * Header pairs for call: the service-admin bearer plus X-Origin-Username, the user whose
     * rights the request is judged by.
     */
    private String[] as(String username) {
        return new String[]{"Authorization", "Bearer " + serviceAdmin, "X-Origin-Username", username};
    }

    @Test
    void createsPagesAndRevokesTokens() throws Exception {
        createUser("uip-tok", "Tok-pass1");
        for (String description : List.of("first", "second", "third")) {
            Answer created = call("POST", "/ui/tokens", "username=uip-tok&refreshable=true&description=" + description, as("admin"));
            assertEquals(200, created.status(), created.body());
            // Spaces the creations apart so their creation times differ and the default order is
            // first, second, third.
            Thread.sleep(3);
        }
        // The pattern matches regardless of case, so uip-TOK finds the tokens of uip-tok; with
        // limit=2 the page holds first and second plus a cursor to the rest.
        JsonNode page = call("GET", "/ui/tokens?pattern=uip-TOK&limit=2", null, as("admin")).json();
        assertEquals("[\"first\",\"second\"]", JSON.valueToTree(page.get("tokens").findValuesAsText("description")).toString());
        assertTrue(page.get("tokens").get(0).get("refreshable").asBoolean());
        JsonNode next = call("GET", "/ui/tokens?pattern=uip-tok&limit=2&cursor=" + page.get("cursor").asText(), null, as("admin")).json();
        assertEquals("[\"third\"]", JSON.valueToTree(next.get("tokens").findValuesAsText("description")).toString());
        // Three tokens in descending TOKEN_ID order with limit 1 leave two behind the cursor. Sent
        // again with the same ordering, the cursor yields those two; sent without the ordering
        // parameters, it is rejected with 400.
        JsonNode byId = call("GET", "/ui/tokens?pattern=uip-tok&limit=1&order_by_column=TOKEN_ID&descending_order=true", null, as("admin")).json();
        String cursor = byId.get("cursor").asText();
        assertEquals(2, call("GET", "/ui/tokens?pattern=uip-tok&order_by_column=TOKEN_ID&descending_order=true&cursor=" + cursor, null, as("admin")).json().get("tokens").size());
        assertEquals(400, call("GET", "/ui/tokens?pattern=uip-tok&cursor=" + cursor, null, as("admin")).status());

        String tokenId = next.get("tokens").get(0).get("token_id").asText();
        assertEquals(200, call("DELETE", "/ui/tokens/" + tokenId, null, as("admin")).status());
        // A revoked token is gone, so a second revoke of the same id answers 404.
        assertEquals(404, call("DELETE", "/ui/tokens/" + tokenId, null, as("admin")).status());
        // A plain user acting for itself may not list all tokens.
        assertEquals(403, call("GET", "/ui/tokens", null, as("uip-tok")).status());
    }

    @Test
    void projectAdminSeesAndRevokesTheTokensOfItsProject() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        call("DELETE", "/v1/projects/uiptok", null, bearer(admin));
        assertEquals(201, call("POST", "/v1/projects", "{\"display_name\":\"UI tokens\",\"project_key\":\"uiptok\"}", bearer(admin)).status());
        createUser("uip-tpa", "Tpa-pass1");
        assertEquals(200, call("PUT", "/v1/projects/uiptok/users/uip-tpa", "{\"roles\":[\"Project Admin\"]}", bearer(admin)).status());

        // A project admin may create a token scoped to its project but not a global one, and may
        // list tokens only when it passes project_key.
        assertEquals(200, call("POST", "/ui/tokens", "project_key=uiptok&description=uip-project", as("uip-tpa")).status());
        assertEquals(403, call("POST", "/ui/tokens", "description=uip-global", as("uip-tpa")).status());
        JsonNode tokens = call("GET", "/ui/tokens?project_key=uiptok", null, as("uip-tpa")).json().get("tokens");
        assertEquals(1, tokens.size());
        assertEquals(403, call("GET", "/ui/tokens", null, as("uip-tpa")).status());

        // An unknown id in the batch does not fail the revoke; the request still answers 200.
        assertEquals(200, call("POST", "/ui/tokens/revoke_tokens", "{\"token_ids\":[\"uip-unknown\"]}", as("uip-tpa")).status());
        assertEquals(200, call("POST", "/ui/tokens/revoke_tokens", "{\"token_ids\":[\"" + tokens.get(0).get("token_id").asText() + "\"]}", as("uip-tpa")).status());
        assertEquals(0, call("GET", "/ui/tokens?project_key=uiptok", null, as("uip-tpa")).json().get("tokens").size());
    }
}
