/*
 * Integration tests of the v2 authentication endpoints. They cover the login and re-authentication
 * descriptions of the caller, turning authentication realms on and off, a client login handshake
 * keyed by a session id, and the admin switches for API key creation and authentication. Calls
 * made for a user go either through a service-admin token paired with X-Origin-Username or with
 * the user's own token from tokenOf.
 */
package org.jalrenor.access.server.rest.resource.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.user.CustomDatumSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.junit.jupiter.api.Test;

class AuthenticationV2ResourceTest extends AccessServerTestBase {

    /**
     * A fixed API key, stored as the user's sensitive apiKey custom datum, that can stand in for
     * the password in Basic auth.
     */
    private static final String API_KEY = "AKC" + "0123456789abcdefghij".repeat(3);

    private String[] asUser(String username) throws Exception {
        // Joins again on every call, so each call gets a fresh service-admin token.
        return new String[]{"Authorization", "Bearer " + serviceAdminToken("router@v2auth"), "X-Origin-Username", username};
    }

    @Test
    void loginAndReauthenticateDescribeTheLoggedInUser() throws Exception {
        createUser("lena", "Lena-pass1");
        for (String path : new String[]{"/v2/authentication/login", "/v2/authentication/reauthenticate"}) {
            // Both endpoints are checked with the same expectations: once for the admin through
            // the service admin, and once with a plain user's own token.
            Answer admin = call("GET", path, null, asUser("admin"));
            assertEquals(200, admin.status(), admin.body());
            assertEquals("admin", admin.json().get("name").asText());
            assertTrue(admin.json().get("admin").asBoolean());
            // mfaStatus is the UserMFAStatus name, here NONE.
            assertEquals("NONE", admin.json().get("mfaStatus").asText());

            Answer user = call("GET", path, null, bearer(tokenOf("lena", "Lena-pass1", "{}")));
            assertEquals("lena", user.json().get("name").asText());
            assertFalse(user.json().get("admin").asBoolean());
            assertTrue(user.json().get("existsInDB").asBoolean());
        }
        // Without credentials, login answers 401.
        assertEquals(401, call("GET", "/v2/authentication/login", null).status());
    }

    @Test
    void serviceAdminEnablesAndDisablesRealms() throws Exception {
        String[] serviceAdmin = bearer(serviceAdminToken("router@v2auth"));
        // Each change answers with the enabled realm list. A name is lower-cased on input, so
        // "LDAP" becomes "ldap", new names are appended in order, and an unknown name answers 400.
        assertEquals("[\"ldap\"]", call("PUT", "/v2/authentication/realms/LDAP", null, serviceAdmin).body());
        assertEquals("[\"ldap\",\"saml\"]", call("PUT", "/v2/authentication/realms/saml", null, serviceAdmin).body());
        assertEquals("[\"saml\"]", call("DELETE", "/v2/authentication/realms/ldap", null, serviceAdmin).body());
        assertEquals("[\"saml\"]", call("GET", "/v2/authentication/realms", null, serviceAdmin).body());
        assertEquals(400, call("PUT", "/v2/authentication/realms/nosuch", null, serviceAdmin).status());
        // Reading the realms needs a service admin; a plain admin token is refused.
        assertEquals(403, call("GET", "/v2/authentication/realms", null, bearer(tokenOf("admin", "password", "{}"))).status());
        // Turns saml off again to leave the realm list empty, which this test's first assertion
        // relies on the next time it runs against the shared server.
        call("DELETE", "/v2/authentication/realms/saml", null, serviceAdmin);
    }

    @Test
    void clientLoginGivesTheApprovingUserATokenOnce() throws Exception {
        createUser("max", "Max-pass1");
        String json = "{\"session\":\"cli-session-1\"}";
        // The handshake: the client opens a session without credentials, a user approves that
        // session, and the client then collects the token once by session id.
        assertEquals(200, call("POST", "/v2/authentication/jfrog_client_login/request", json).status());
        // Before approval, asking for the token answers 400.
        assertEquals(400, call("GET", "/v2/authentication/jfrog_client_login/token/cli-session-1", null).status());
        // Approval must come from a service admin acting for the user; the user's own token gets
        // 403.
        assertEquals(403, call("POST", "/v2/authentication/jfrog_client_login/response", json, bearer(tokenOf("max", "Max-pass1", "{}"))).status());
        assertEquals(200, call("POST", "/v2/authentication/jfrog_client_login/response", json, asUser("max")).status());

        Answer token = call("GET", "/v2/authentication/jfrog_client_login/token/cli-session-1", null);
        assertEquals(200, token.status(), token.body());
        assertEquals("max", token.json().get("username").asText());
        // The issued access token authenticates as the user who approved the session.
        Answer me = call("GET", "/v2/authentication/login", null, bearer(token.json().get("access_token").asText()));
        assertEquals("max", me.json().get("name").asText());

        // The token can be collected only once: a second request answers 404, and so does
        // approving an unknown session.
        assertEquals(404, call("GET", "/v2/authentication/jfrog_client_login/token/cli-session-1", null).status());
        assertEquals(404, call("POST", "/v2/authentication/jfrog_client_login/response", "{\"session\":\"unknown\"}", asUser("max")).status());
    }

    @Test
    void adminSwitchesApiKeysOffForCreationAndAuthentication() throws Exception {
        // The user is recreated by hand rather than with createUser because it needs the API key
        // custom datum.
        usersService.findOptionalUser("nia").ifPresent(user -> usersService.deleteAnonymous("nia"));
        usersService.createAnonymous(UserSpec.builder().username("nia").password("Nia-pass1")
                .customData(Map.of("apiKey", CustomDatumSpec.builder().value(API_KEY).sensitive(true).build())).build(), true);
        String[] admin = bearer(tokenOf("admin", "password", "{}"));
        // While API key authentication is on, the API key works as the Basic password.
        assertEquals(200, call("POST", "/v1/tokens", "{}", basic("nia", API_KEY)).status());

        Answer disabled = call("PUT", "/v2/authentication/disable_api_key_authentication", "{\"disable_api_key_authentication\":true}", admin);
        assertTrue(disabled.json().get("disable_api_key_authentication").asBoolean(), disabled.body());
        // Once disabled, the API key is refused with 401 while the password still works; the
        // switch is turned back on before the creation checks.
        assertEquals(401, call("POST", "/v1/tokens", "{}", basic("nia", API_KEY)).status());
        assertEquals(200, call("POST", "/v1/tokens", "{}", basic("nia", "Nia-pass1")).status());
        call("PUT", "/v2/authentication/disable_api_key_authentication", "{\"disable_api_key_authentication\":false}", admin);
        assertEquals(200, call("POST", "/v1/tokens", "{}", basic("nia", API_KEY)).status());

        // The creation switch is stored, read back and reset. Reading it needs admin rights, so
        // the user's own token gets 403.
        assertEquals(200, call("PUT", "/v2/authentication/disable_api_key_creation", "{\"disable_api_key_creation\":true}", admin).status());
        JsonNode creation = call("GET", "/v2/authentication/disable_api_key_creation", null, admin).json();
        assertTrue(creation.get("disable_api_key_creation").asBoolean());
        call("PUT", "/v2/authentication/disable_api_key_creation", "{\"disable_api_key_creation\":false}", admin);
        assertEquals(403, call("GET", "/v2/authentication/disable_api_key_creation", null, bearer(tokenOf("nia", "Nia-pass1", "{}"))).status());
    }
}
