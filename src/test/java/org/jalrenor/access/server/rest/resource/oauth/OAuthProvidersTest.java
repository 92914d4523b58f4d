/*
 * Tests OAuth provider settings on two route sets. /v1 uses snake_case, an admin bearer token and
 * a masked secret; /ui uses a service-admin token plus X-Origin-Username and shows the secret
 * encrypted. It also covers the shared general settings and the OAuth login against a provider
 * started once per class with one client and two users. Login follows the login page's link to
 * that provider, takes the code from its redirect and hands that query to the server's login
 * route. After each test OAuth login is switched off so the enabled flag does not leak.
 */
package org.jalrenor.access.server.rest.resource.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.stubs.oauth.OAuthProviderStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * OAuth provider settings (/v1/oauth/providers, /ui/oauth/providers) and the OAuth login, against
 * an OAuth provider stand-in.
 */
class OAuthProvidersTest extends AccessServerTestBase {

    /**
     * Shared by all tests; its URL goes into every setting body, so it must be started first.
     */
    private static OAuthProviderStandIn provider;

    private String admin;
    /**
     * Header name/value pairs for the /ui routes: a service-admin bearer token and the user the
     * call acts for.
     */
    private String[] uiAdmin;

    @BeforeAll
    static void startProvider() throws Exception {
        // Settings that send "client-secret" match this registration; those that send
        // "wrong-secret" do not.
        provider = new OAuthProviderStandIn(0, "access-client", "client-secret");
        provider.addUser("olivia", "olivia@example.com");
        provider.addUser("oscar", "oscar@example.com");
        provider.start();
    }

    @AfterAll
    static void stopProvider() {
        provider.stop();
    }

    @BeforeEach
    void admins() throws Exception {
        admin = tokenOf("admin", "password", "{}");
        uiAdmin = new String[]{"Authorization", "Bearer " + serviceAdminToken("router@oauth-ui"), "X-Origin-Username", "admin"};
    }

    @AfterEach
    void turnOAuthLoginOff() throws Exception {
        call("PUT", "/v1/oauth/providers/general_settings", "{\"enabled\":false}", bearer(admin));
    }

    /**
     * Points every provider URL at the local provider, and reads the username from its login
     * attribute and the email from its email attribute.
     */
    private static String setting(String name, String secret, boolean autoUserCreation) {
        return "{\"name\":\"" + name + "\",\"enabled\":true,\"provider_type\":\"github\",\"client_id\":\"access-client\",\"client_secret\":\"" + secret
                + "\",\"api_url\":\"" + provider.getUrl() + "/user\",\"auth_url\":\"" + provider.getUrl() + "/authorize\",\"token_url\":\""
                + provider.getUrl() + "/token\",\"basic_url\":\"" + provider.getUrl() + "\",\"username_attribute\":\"login\",\"email_attribute\":\"email\""
                + ",\"auto_user_creation\":" + autoUserCreation + "}";
    }

    /**
     * The delete's answer is ignored, so the name is free even after an earlier run left it
     * behind.
     */
    private void recreate(String name, String secret, boolean autoUserCreation) throws Exception {
        call("DELETE", "/v1/oauth/providers/" + name, null, bearer(admin));
        Answer created = call("POST", "/v1/oauth/providers", setting(name, secret, autoUserCreation), bearer(admin));
        assertEquals(201, created.status(), created.body());
    }

    @Test
    void adminsManageProvidersWithTheSecretMasked() throws Exception {
        recreate("gh-manage", "client-secret", false);
        assertEquals(409, call("POST", "/v1/oauth/providers", setting("gh-manage", "client-secret", false), bearer(admin)).status());

        JsonNode read = call("GET", "/v1/oauth/providers/gh-manage", null, bearer(admin)).json();
        assertEquals("********************", read.get("client_secret").asText());
        assertEquals("login", read.get("username_attribute").asText());
        assertTrue(call("GET", "/v1/oauth/providers", null, bearer(admin)).json().findValuesAsText("name").contains("gh-manage"));

        // Sends the masked value back as the secret, as a client that had read it would, and the
        // update is accepted; the same PUT after deletion answers 404.
        Answer updated = call("PUT", "/v1/oauth/providers/gh-manage", setting("gh-manage", "********************", true), bearer(admin));
        assertEquals(200, updated.status(), updated.body());
        assertTrue(call("GET", "/v1/oauth/providers/gh-manage", null, bearer(admin)).json().get("auto_user_creation").asBoolean());

        assertEquals(204, call("DELETE", "/v1/oauth/providers/gh-manage", null, bearer(admin)).status());
        assertEquals(404, call("GET", "/v1/oauth/providers/gh-manage", null, bearer(admin)).status());
        assertEquals(404, call("PUT", "/v1/oauth/providers/gh-manage", setting("gh-manage", "x", true), bearer(admin)).status());
    }

    @Test
    void refusesInvalidSettingsAndNonAdmins() throws Exception {
        // A name with a space and capitals is refused with 400. A plain user gets 403 on /v1, and
        // even the admin's user token gets 403 on /ui.
        Answer invalid = call("POST", "/v1/oauth/providers", setting("Bad Name", "client-secret", false), bearer(admin));
        assertEquals(400, invalid.status(), invalid.body());
        createUser("oauth-plain", "Plain-pass1");
        assertEquals(403, call("GET", "/v1/oauth/providers", null, bearer(tokenOf("oauth-plain", "Plain-pass1", "{}"))).status());
        assertEquals(403, call("GET", "/ui/oauth/providers", null, bearer(admin)).status());
    }

    @Test
    void theUiShowsTheSecretEncrypted() throws Exception {
        call("DELETE", "/ui/oauth/providers/gh-ui", null, uiAdmin);
        // The /ui body uses id and secret instead of client_id and client_secret, and leaves out
        // basic_url and the email attribute.
        String body = "{\"name\":\"gh-ui\",\"enabled\":true,\"provider_type\":\"github\",\"id\":\"access-client\",\"secret\":\"client-secret\","
                + "\"api_url\":\"" + provider.getUrl() + "/user\",\"auth_url\":\"" + provider.getUrl() + "/authorize\",\"token_url\":\""
                + provider.getUrl() + "/token\",\"username_attribute\":\"login\"}";
        assertEquals(201, call("POST", "/ui/oauth/providers", body, uiAdmin).status());

        JsonNode read = call("GET", "/ui/oauth/providers/gh-ui", null, uiAdmin).json();
        assertEquals("access-client", read.get("id").asText());
        // The id reads back in plain text, but the secret comes back encrypted with an "ENC:"
        // prefix rather than as sent.
        assertTrue(read.get("secret").asText().startsWith("ENC:"));
        assertNotEquals("client-secret", read.get("secret").asText());
        assertEquals(204, call("DELETE", "/ui/oauth/providers/gh-ui", null, uiAdmin).status());
    }

    @Test
    void generalSettingsKeepTheEnabledFlag() throws Exception {
        // default_setting names a provider that does not exist and is still accepted with 204.
        assertEquals(204, call("PUT", "/v1/oauth/providers/general_settings", "{\"enabled\":true,\"default_setting\":\"gh-x\"}", bearer(admin)).status());
        JsonNode general = call("GET", "/v1/oauth/providers/general_settings", null, bearer(admin)).json();
        assertTrue(general.get("enabled").asBoolean());
        assertEquals("gh-x", general.get("default_setting").asText());
        // /v1 and /ui read and write the same general settings, so a change made through one shows
        // through the other.
        assertTrue(call("GET", "/ui/oauth/providers/general_settings", null, uiAdmin).json().get("enabled").asBoolean());

        assertEquals(204, call("PUT", "/ui/oauth/providers/general_settings", "{\"enabled\":false}", uiAdmin).status());
        assertFalse(call("GET", "/v1/oauth/providers/general_settings", null, bearer(admin)).json().get("enabled").asBoolean());
    }

    /**
     * Follows the login page's link to the provider, which sends the user back with a code.
     */
    private String loginQuery(String providerName, String user) throws Exception {
        // Called with no token; when several links share a name, the last one wins.
        JsonNode links = call("GET", "/ui/security/loginRelatedData", null).json().get("oauthProvidersUrlData");
        String url = null;
        for (JsonNode link : links) {
            if (providerName.equals(link.get("name").asText())) {
                url = link.get("url").asText();
            }
        }
        // The default HttpClient does not follow redirects, so the 302 is seen; the extra login
        // parameter picks which provider user signs in.
        HttpResponse<Void> redirect = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "&login=" + user)).build(),
                HttpResponse.BodyHandlers.discarding());
        assertEquals(302, redirect.statusCode());
        // Returns the raw query (code and state) still encoded, so it can be passed on unchanged.
        return URI.create(redirect.headers().firstValue("Location").orElseThrow()).getRawQuery();
    }

    @Test
    void oauthLoginCreatesTheProvidersUser() throws Exception {
        recreate("gh-login", "client-secret", true);
        call("PUT", "/v1/oauth/providers/general_settings", "{\"enabled\":true}", bearer(admin));
        // Removes any earlier olivia so the login itself must create her.
        usersService.findOptionalUser("olivia").ifPresent(user -> usersService.deleteAnonymous("olivia"));

        // Login answers 200 with the user's name; the new user is in the OAUTH realm with the
        // provider's email.
        Answer login = call("GET", "/ui/oauth/providers/login?" + loginQuery("gh-login", "olivia"), null);
        assertEquals(200, login.status(), login.body());
        assertEquals("olivia", login.json().get("name").asText());
        assertEquals(Realm.OAUTH, usersService.findByUsername("olivia").getRealm());
        assertEquals("olivia@example.com", usersService.findByUsername("olivia").getEmail());
    }

    @Test
    void oauthLoginRefusesBadCodesUnknownUsersAndDisabledProviders() throws Exception {
        recreate("gh-refuse", "client-secret", false);
        call("PUT", "/v1/oauth/providers/general_settings", "{\"enabled\":true}", bearer(admin));
        // A forged code is refused. A real code for a user with no local account is refused while
        // auto creation is off.
        assertEquals(401, call("GET", "/ui/oauth/providers/login?code=forged&state=gh-refuse", null).status());
        assertEquals(401, call("GET", "/ui/oauth/providers/login?" + loginQuery("gh-refuse", "oscar"), null).status());

        // With auto creation on but a secret the provider does not accept, login still gives 401.
        recreate("gh-refuse", "wrong-secret", true);
        assertEquals(401, call("GET", "/ui/oauth/providers/login?" + loginQuery("gh-refuse", "oscar"), null).status());

        // The code is obtained while login is enabled and then used after it is disabled; it is
        // refused, and oscar is never created.
        String query = loginQuery("gh-refuse", "oscar");
        call("PUT", "/v1/oauth/providers/general_settings", "{\"enabled\":false}", bearer(admin));
        assertEquals(401, call("GET", "/ui/oauth/providers/login?" + query, null).status());
        assertTrue(usersService.findOptionalUser("oscar").isEmpty());
    }
}
