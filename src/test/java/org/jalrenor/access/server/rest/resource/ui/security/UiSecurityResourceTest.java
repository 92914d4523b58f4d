/*
 * Tests the security configuration at /ui/security/config, its effect on issuing tokens through
 * /v1/tokens, and the public login page data. Calls act as admin through a service-admin token
 * with X-Origin-Username. After each test DEFAULTS is written back and must return 200, so the
 * next test starts from the same settings; several tests send only the section they change.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The security configuration and the login page data, /ui/security.
 */
class UiSecurityResourceTest extends AccessServerTestBase {

    /**
     * The settings restored after every test: a 3600-second default token expiry, max_token_expiry
     * 0, 5 attempts, 60-day password expiry, autocomplete on, an empty white list and totp as the
     * only authenticator. refusesBadTokenExpiriesAndNonAdmins reads 3600 back, so it must match
     * default_token_expiration here.
     */
    private static final String DEFAULTS = "{\"anonymous_access_enabled\":false,\"enable_token_basic_authentication\":true,"
            + "\"token_expiration\":{\"default_token_expiration\":3600,\"max_token_expiry\":0},"
            + "\"user_lock_policy\":{\"attempts\":5,\"password_expiry_days\":60,\"notify_password_expiry_by_email\":false},"
            + "\"authentication\":{\"password_autocomplete_enabled\":true,\"white_list_users\":[]},"
            + "\"multi_factor_authentication\":{\"authenticators\":[\"totp\"]}}";

    private String[] uiAdmin;

    @BeforeEach
    void uiAdmin() throws Exception {
        uiAdmin = new String[]{"Authorization", "Bearer " + serviceAdminToken("router@ui-security"), "X-Origin-Username", "admin"};
    }

    @AfterEach
    void restore() throws Exception {
        assertEquals(200, call("PUT", "/ui/security/config", DEFAULTS, uiAdmin).status());
    }

    /**
     * Reads the config as admin and fails the test unless the status is 200.
     */
    private JsonNode config() throws Exception {
        Answer config = call("GET", "/ui/security/config", null, uiAdmin);
        assertEquals(200, config.status(), config.body());
        return config.json();
    }

    @Test
    void updatesAndReadsTheSecurityConfig() throws Exception {
        // A 7200-second default under an 86400-second maximum, expiry notices 3 days ahead, 7 lock
        // attempts, 30-day password expiry with email notices, and no MFA authenticators.
        Answer updated = call("PUT", "/ui/security/config", "{\"anonymous_access_enabled\":true,"
                + "\"token_expiration\":{\"default_token_expiration\":7200,\"max_token_expiry\":86400,\"token_expiry_notification\":{\"enabled\":true,\"notice_period_in_days\":3}},"
                + "\"user_lock_policy\":{\"attempts\":7,\"password_expiry_days\":30,\"notify_password_expiry_by_email\":true},"
                + "\"multi_factor_authentication\":{\"authenticators\":[]}}", uiAdmin);
        assertEquals(200, updated.status(), updated.body());

        JsonNode config = config();
        assertTrue(config.get("anonymous_access_enabled").asBoolean());
        assertEquals(7200, config.get("token_expiration").get("default_token_expiration").asLong());
        assertEquals(86400, config.get("token_expiration").get("max_token_expiry").asLong());
        assertEquals(3, config.get("token_expiration").get("token_expiry_notification").get("notice_period_in_days").asInt());
        assertEquals(7, config.get("user_lock_policy").get("attempts").asInt());
        assertEquals(30, config.get("user_lock_policy").get("password_expiry_days").asInt());
        assertTrue(config.get("user_lock_policy").get("notify_password_expiry_by_email").asBoolean());
        assertEquals(0, config.get("multi_factor_authentication").get("authenticators").size());
        // A token then made with basic auth and an empty body gets expires_in 7200, so the new
        // default applies at once.
        assertEquals(7200, call("POST", "/v1/tokens", "{}", basic("admin", "password")).json().get("expires_in").asLong());

        // The token values view reports the maximum just set.
        JsonNode values = call("GET", "/ui/security/config/tokenValues", null, uiAdmin).json();
        assertEquals(86400, values.get("max_token_expiry").asLong());
        assertTrue(call("GET", "/ui/security/config/projects", null, uiAdmin).json().has("allow_anonymous_in_projects"));
    }

    @Test
    void basicAuthenticationForTokensCanBeTurnedOff() throws Exception {
        assertEquals(200, call("PUT", "/ui/security/config", "{\"enable_token_basic_authentication\":false}", uiAdmin).status());
        assertFalse(config().get("enable_token_basic_authentication").asBoolean());
        // With token basic auth off, the same admin credentials get 401 from /v1/tokens.
        assertEquals(401, call("POST", "/v1/tokens", "{}", basic("admin", "password")).status());
    }

    @Test
    void keepsTheBasicAuthenticationWhiteList() throws Exception {
        createUser("white-listed", "White-pass1");
        // The update status isn't checked; the read-back of the white list is the check.
        call("PUT", "/ui/security/config", "{\"authentication\":{\"white_list_users\":[\"white-listed\"]}}", uiAdmin);
        assertEquals("white-listed", config().get("authentication").get("white_list_users").get(0).asText());
        call("PUT", "/ui/security/config", "{\"authentication\":{\"white_list_users\":[]}}", uiAdmin);
        assertEquals(0, config().get("authentication").get("white_list_users").size());
    }

    @Test
    void refusesBadTokenExpiriesAndNonAdmins() throws Exception {
        // A default of 7200 above a maximum of 3600 is rejected, as is a negative default; neither
        // update changes the stored 3600.
        assertEquals(400, call("PUT", "/ui/security/config", "{\"token_expiration\":{\"default_token_expiration\":7200,\"max_token_expiry\":3600}}", uiAdmin).status());
        assertEquals(400, call("PUT", "/ui/security/config", "{\"token_expiration\":{\"default_token_expiration\":-1}}", uiAdmin).status());
        assertEquals(3600, config().get("token_expiration").get("default_token_expiration").asLong());

        createUser("security-plain", "Plain-pass1");
        // The same service token acting as a plain user gets 403 on the config and on its projects
        // view.
        String[] plain = {"Authorization", uiAdmin[1], "X-Origin-Username", "security-plain"};
        assertEquals(403, call("GET", "/ui/security/config", null, plain).status());
        assertEquals(403, call("GET", "/ui/security/config/projects", null, plain).status());
    }

    @Test
    void loginPageDataFollowsTheConfig() throws Exception {
        // The login page data is read without any auth headers.
        JsonNode data = call("GET", "/ui/security/loginRelatedData", null).json();
        assertTrue(data.get("canRememberMe").asBoolean());
        assertTrue(data.get("passwordAutocompleteEnabled").asBoolean());
        assertTrue(data.get("oauthProvidersUrlData").isArray());
        assertTrue(data.get("samlAuthenticationData").isArray());

        // Turning password autocomplete off in the config shows up in the login page data.
        call("PUT", "/ui/security/config", "{\"authentication\":{\"password_autocomplete_enabled\":false}}", uiAdmin);
        assertFalse(call("GET", "/ui/security/loginRelatedData", null).json().get("passwordAutocompleteEnabled").asBoolean());
    }
}
