/*
 * Drives the integration endpoints end to end. Each test starts with user integ-ivy and one custom
 * integration whose client id and secret are kept in fields, and ends by deleting every
 * integration, internal ones included. A user authorization goes through authorize, which posts as
 * the service admin acting for integ-ivy and returns the 302 Location holding the code and state.
 * The client then trades that code, with its secret as bearer token, for access and refresh
 * tokens. The tests cover the catalogue, central binding, authorizing and withdrawing, the code
 * and refresh grants, and refusal of codes presented by the wrong client.
 */
package org.jalrenor.access.server.rest.resource.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.stream.StreamSupport;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Integrations: the admin catalogue, the central binding, a user's authorization and the client's
 * code and refresh grants.
 */
class IntegrationResourceTest extends AccessServerTestBase {

    /**
     * Redirect URI given to the custom integration. Authorization callbacks must start with it.
     */
    private static final String REDIRECT = "https://app.example.test/callback";

    private String[] admin;
    private String service;
    private String clientId;
    private String secret;

    @BeforeEach
    void integration() throws Exception {
        admin = bearer(tokenOf("admin", "password", "{}"));
        service = serviceAdminToken("router@integrations");
        createUser("integ-ivy", "Ivy-pass1");
        Answer created = call("POST", "/v1/integrations", "{\"template_id\":\"custom\",\"name\":\"integ-app\",\"redirect_uri\":\"" + REDIRECT + "\"}", admin);
        assertEquals(201, created.status(), created.body());
        clientId = created.json().get("client_id").asText();
        secret = created.json().get("secret").asText();
    }

    @AfterEach
    void deleteIntegrations() throws Exception {
        // internal=true lists internal integrations as well, so they are deleted too and each test
        // starts with only its own integration.
        for (JsonNode integration : call("GET", "/v1/integrations?internal=true", null, admin).json()) {
            call("DELETE", "/v1/integrations/" + integration.get("client_id").asText(), null, admin);
        }
    }

    /**
     * Service admin token plus X-Origin-Username, so the call is made on behalf of integ-ivy. The
     * service token alone is refused on the user-scoped withdraw call.
     */
    private String[] asIvy() {
        return new String[]{"Authorization", "Bearer " + service, "X-Origin-Username", "integ-ivy"};
    }

    /**
     * Ivy authorizes the integration: the Location of the 302.
     */
    private URI authorize(String authUrl) throws Exception {
        // A client from newHttpClient does not follow redirects by default, so the 302 itself
        // comes back and its Location can be read.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + port + "/access/api/v1/integrations/" + clientId + "/users/integ-ivy/authorize"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"auth_url\":\"" + authUrl + "\"}"))
                .header("Content-Type", "application/json").headers(asIvy()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, response.statusCode(), response.body());
        // Fails the test when the 302 carries no Location header.
        return URI.create(response.headers().firstValue("Location").orElseThrow());
    }

    private static String query(URI uri, String name) {
        // Returns the first value of the named query parameter, or null when it is absent.
        return UriComponentsBuilder.fromUri(uri).build().getQueryParams().getFirst(name);
    }

    private String authUrl(String client) {
        // state=login is expected back unchanged on the callback. client_id decides whether the
        // URL matches the integration being authorized.
        return "https://app.example.test/authorize?client_id=" + client + "&state=login";
    }

    @Test
    void listsCreatesReadsAndDeletesIntegrations() throws Exception {
        JsonNode templates = call("GET", "/v1/integrations/templates", null, admin).json();
        assertTrue(StreamSupport.stream(templates.spliterator(), false).noneMatch(template -> template.get("internal").asBoolean()));
        // The internal list has exactly one template more than the public list, and the public
        // list holds no internal template.
        assertEquals(templates.size() + 1, call("GET", "/v1/integrations/templates?internal=true", null, admin).json().size());

        // Client ids of integrations made from a template start with the template id followed by
        // @.
        assertTrue(clientId.startsWith("custom@"));
        assertFalse(secret.isBlank());
        JsonNode read = call("GET", "/v1/integrations/" + clientId, null, admin).json();
        assertEquals("integ-app", read.get("name").asText());
        assertEquals(REDIRECT, read.get("redirect_uri").asText());
        assertTrue(read.get("custom").asBoolean());
        // The secret is returned only when the integration is created, and reads give null.
        assertTrue(read.get("secret").isNull());
        // Only the integration from the BeforeEach exists, since the AfterEach deletes all of
        // them.
        assertEquals(1, call("GET", "/v1/integrations", null, admin).json().size());

        // Reusing an existing client id is a conflict, and an unknown template is bad input.
        assertEquals(409, call("POST", "/v1/integrations", "{\"name\":\"other\",\"client_id\":\"" + clientId + "\"}", admin).status());
        assertEquals(400, call("POST", "/v1/integrations", "{\"name\":\"other\",\"template_id\":\"none\"}", admin).status());
        assertEquals(403, call("GET", "/v1/integrations", null, bearer(tokenOf("integ-ivy", "Ivy-pass1", "{}"))).status());

        assertEquals(204, call("DELETE", "/v1/integrations/" + clientId, null, admin).status());
        assertEquals(404, call("GET", "/v1/integrations/" + clientId, null, admin).status());
        // After deletion the old secret no longer authenticates as the client.
        assertEquals(401, call("GET", "/v1/integrations/" + clientId + "/test", null, bearer(secret)).status());
    }

    @Test
    void bindsToACentralIntegration() throws Exception {
        Answer bound = call("POST", "/v1/integrations/central", "{\"type\":\"notifier\",\"state\":\"bound\"}", admin);
        assertEquals(201, bound.status(), bound.body());
        assertEquals("bound", bound.json().get("state").asText());
        URI redirect = URI.create(bound.json().get("redirect_uri").asText());
        // Binding answers with a redirect to the notifier host, and its client_id query parameter
        // names the created integration.
        assertEquals("notifier.example.com", redirect.getHost());
        String central = query(redirect, "client_id");
        assertEquals("notifier", call("GET", "/v1/integrations/" + central, null, admin).json().get("template_id").asText());
        // Binding the same type again yields the same client id rather than a new integration.
        assertEquals(central, query(URI.create(call("POST", "/v1/integrations/central", "{\"type\":\"notifier\"}", admin)
                .json().get("redirect_uri").asText()), "client_id"));
        // The custom type cannot be bound centrally.
        assertEquals(400, call("POST", "/v1/integrations/central", "{\"type\":\"custom\"}", admin).status());
    }

    @Test
    void aUserAuthorizesAndWithdrawsAnIntegration() throws Exception {
        String encoded = URLEncoder.encode(authUrl(clientId), StandardCharsets.UTF_8);
        // validate-auth accepts an auth URL naming this client and refuses one naming another
        // client id.
        assertEquals(200, call("GET", "/v1/integrations/" + clientId + "/validate-auth?auth_url=" + encoded, null, bearer(service)).status());
        assertEquals(400, call("GET", "/v1/integrations/" + clientId + "/validate-auth?auth_url="
                + URLEncoder.encode(authUrl("other@17"), StandardCharsets.UTF_8), null, bearer(service)).status());

        URI callback = authorize(authUrl(clientId));
        assertTrue(callback.toString().startsWith(REDIRECT + "?code="));
        assertEquals("login", query(callback, "state"));

        assertEquals("integ-app", call("GET", "/v1/integrations/" + clientId + "/users/integ-ivy", null, bearer(service)).json().get("name").asText());
        // Reading a user's authorization needs the service admin, so integ-ivy's own token gets
        // 403. The service token without X-Origin-Username cannot withdraw the authorization.
        assertEquals(403, call("GET", "/v1/integrations/" + clientId + "/users/integ-ivy", null, bearer(tokenOf("integ-ivy", "Ivy-pass1", "{}"))).status());
        assertEquals(403, call("DELETE", "/v1/integrations/" + clientId + "/users/integ-ivy/authorize", null, bearer(service)).status());
        String ivy = tokenOf("integ-ivy", "Ivy-pass1", "{}");
        // With her own token integ-ivy can list her authorizations, but not those of admin.
        assertEquals(clientId, call("GET", "/v1/integrations/users/integ-ivy/authorize", null, bearer(ivy)).json().get(0).get("client_id").asText());
        assertEquals(403, call("GET", "/v1/integrations/users/admin/authorize", null, bearer(ivy)).status());

        assertEquals(204, call("DELETE", "/v1/integrations/" + clientId + "/users/integ-ivy/authorize", null, asIvy()).status());
        assertEquals(0, call("GET", "/v1/integrations/users/integ-ivy/authorize", null, bearer(ivy)).json().size());
        // Withdrawing also voids the code issued earlier, so exchanging it now fails.
        assertEquals(400, call("POST", "/v1/integrations/" + clientId + "/token", "grant_type=authorization_code&code=" + query(callback, "code"),
                bearer(secret)).status());
    }

    @Test
    void theClientExchangesTheCodeAndRefreshesTheToken() throws Exception {
        // The secret alone works as a bearer token for the client's test endpoint.
        assertEquals(200, call("GET", "/v1/integrations/" + clientId + "/test", null, bearer(secret)).status());
        String code = query(authorize(authUrl(clientId)), "code");

        Answer exchanged = call("POST", "/v1/integrations/" + clientId + "/token", "grant_type=authorization_code&code=" + code, bearer(secret));
        assertEquals(200, exchanged.status(), exchanged.body());
        JsonNode token = exchanged.json();
        assertEquals("Bearer", token.get("token_type").asText());
        assertEquals("integ-ivy", token.get("username").asText());
        assertEquals(200, call("GET", "/v1/tokens/me", null, bearer(token.get("access_token").asText())).status());
        // Codes are single use, so a second exchange of the same code fails.
        assertEquals(400, call("POST", "/v1/integrations/" + clientId + "/token", "grant_type=authorization_code&code=" + code, bearer(secret)).status());

        Answer refreshed = call("POST", "/v1/integrations/" + clientId + "/token",
                "grant_type=refresh_token&refresh_token=" + token.get("refresh_token").asText(), bearer(secret));
        assertEquals(200, refreshed.status(), refreshed.body());
        assertNotNull(refreshed.json().get("refresh_token"));
        // Refreshing revokes the earlier access token and issues a new refresh token.
        assertEquals(401, call("GET", "/v1/tokens/me", null, bearer(token.get("access_token").asText())).status());
        // The password grant is not offered.
        assertEquals(400, call("POST", "/v1/integrations/" + clientId + "/token", "grant_type=password", bearer(secret)).status());

        assertEquals(204, call("DELETE", "/v1/integrations/" + clientId + "/users/integ-ivy/authorize", null, asIvy()).status());
        // Withdrawing the authorization revokes the tokens issued through it, including refreshed
        // ones.
        assertEquals(401, call("GET", "/v1/tokens/me", null, bearer(refreshed.json().get("access_token").asText())).status());
    }

    @Test
    void refusesAGrantForAnotherClient() throws Exception {
        // A second integration without template_id, whose secret is used to present a code issued
        // to the first.
        Answer other = call("POST", "/v1/integrations", "{\"name\":\"integ-other\",\"redirect_uri\":\"" + REDIRECT + "\"}", admin);
        String otherId = other.json().get("client_id").asText();
        String code = query(authorize(authUrl(clientId)), "code");

        // The code is bound to clientId. Another client's secret fails on clientId's path and on
        // its own, and a user token is refused outright.
        assertEquals(400, call("POST", "/v1/integrations/" + clientId + "/token", "grant_type=authorization_code&code=" + code,
                bearer(other.json().get("secret").asText())).status());
        assertEquals(400, call("POST", "/v1/integrations/" + otherId + "/token", "grant_type=authorization_code&code=" + code,
                bearer(other.json().get("secret").asText())).status());
        assertEquals(403, call("POST", "/v1/integrations/" + clientId + "/token", "grant_type=authorization_code&code=" + code,
                bearer(tokenOf("integ-ivy", "Ivy-pass1", "{}"))).status());
        // The failed attempts did not consume the code, so the rightful client can still exchange
        // it.
        assertEquals(200, call("POST", "/v1/integrations/" + clientId + "/token", "grant_type=authorization_code&code=" + code, bearer(secret)).status());
    }
}
