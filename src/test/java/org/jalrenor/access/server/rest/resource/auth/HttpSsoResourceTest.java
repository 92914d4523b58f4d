/*
 * Integration tests of the HTTP SSO setting through two APIs. The v1 API uses snake_case fields
 * and a plain admin token; the UI API uses camelCase fields and a service admin acting for the
 * admin. After each test the setting is put back to HttpSsoSettingService.DEFAULT, so its state on
 * the shared server does not carry into other tests.
 */
package org.jalrenor.access.server.rest.resource.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoSettingService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The HTTP SSO setting, /v1/httpsso and /ui/httpsso.
 */
class HttpSsoResourceTest extends AccessServerTestBase {

    @Autowired
    private HttpSsoSettingService httpSsoSettingService;

    @AfterEach
    void restore() {
        httpSsoSettingService.upsertHttpSsoSettings(HttpSsoSettingService.DEFAULT);
    }

    @Test
    void adminsStoreAndReadTheSetting() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        Answer stored = call("PUT", "/v1/httpsso", "{\"http_sso_proxied\":true,\"remote_user_request_variable\":\"X-User\"}", bearer(admin));
        assertEquals(200, stored.status(), stored.body());
        JsonNode read = call("GET", "/v1/httpsso", null, bearer(admin)).json();
        assertTrue(read.get("http_sso_proxied").asBoolean());
        assertEquals("X-User", read.get("remote_user_request_variable").asText());

        // UI calls act as the admin through a service-admin token plus X-Origin-Username.
        String[] uiAdmin = {"Authorization", "Bearer " + serviceAdminToken("router@httpsso"), "X-Origin-Username", "admin"};
        JsonNode uiRead = call("GET", "/ui/httpsso", null, uiAdmin).json();
        assertTrue(uiRead.get("httpSsoProxied").asBoolean());
        // The UI update sends only two fields. Reading through v1 then shows both changed and
        // remote_user_request_variable back at REMOTE_USER, so fields the UI body leaves out take
        // a default rather than keeping the earlier "X-User".
        assertEquals(200, call("PUT", "/ui/httpsso", "{\"httpSsoProxied\":false,\"autoCreateUser\":true}", uiAdmin).status());
        JsonNode after = call("GET", "/v1/httpsso", null, bearer(admin)).json();
        assertFalse(after.get("http_sso_proxied").asBoolean());
        assertTrue(after.get("auto_create_user").asBoolean());
        assertEquals("REMOTE_USER", after.get("remote_user_request_variable").asText());
    }

    @Test
    void onlyAdminsReachTheSetting() throws Exception {
        createUser("sso-plain", "Plain-pass1");
        String user = tokenOf("sso-plain", "Plain-pass1", "{}");
        // A plain user is refused with 403 on both APIs, and an unauthenticated UI call answers
        // 401.
        assertEquals(403, call("GET", "/v1/httpsso", null, bearer(user)).status());
        assertEquals(403, call("PUT", "/ui/httpsso", "{\"httpSsoProxied\":true}", bearer(user)).status());
        assertEquals(401, call("GET", "/ui/httpsso", null).status());
    }
}
