/*
 * Covers the admin-only management of SAML settings and the general on/off switch. A local SAML
 * identity provider runs for the whole class and supplies the login URL and signing certificate
 * used in each setting. Settings are created, read, listed, updated and deleted by name, and bad
 * certificates, names and URLs are refused with 400. Non-admin users get 403 and callers with no
 * token get 401.
 */
package org.jalrenor.access.server.rest.resource.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.stubs.saml.SamlIdentityProviderStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SamlResourceTest extends AccessServerTestBase {

    /**
     * Shared by all tests; started once before them and stopped after them.
     */
    private static SamlIdentityProviderStandIn idp;

    /**
     * A fresh admin token, taken before each test.
     */
    private String admin;

    @BeforeAll
    static void identityProvider() throws Exception {
        // Port 0 asks for any free port, so getUrl gives the real address; "access-v1" matches the
        // service_provider_name the settings send.
        idp = new SamlIdentityProviderStandIn(0, "access-v1", "http://localhost/access/api/ui/saml/login");
        idp.start();
    }

    @AfterAll
    static void stopIdentityProvider() {
        idp.stop();
    }

    @BeforeEach
    void token() throws Exception {
        admin = tokenOf("admin", "password", "{}");
    }

    /**
     * A setting that passes validation. Tests change one field of it to make it invalid, and the
     * name is the key used in the URL paths.
     */
    private static ObjectNode setting(String name) {
        return JSON.createObjectNode()
                .put("name", name)
                .put("enable_integration", true)
                .put("login_url", idp.getUrl() + "/login")
                .put("logout_url", "{baseurl}/logout")
                .put("certificate", idp.getCertificatePem())
                .put("service_provider_name", "access-v1")
                .put("auto_user_creation", true);
    }

    @Test
    void createsReadsUpdatesAndDeletesSettings() throws Exception {
        // group_attribute is sent padded with spaces and answered trimmed.
        Answer created = call("POST", "/v1/saml", setting("okta-v1").put("group_attribute", " groups ").toString(), bearer(admin));
        assertEquals(201, created.status(), created.body());
        assertEquals("groups", created.json().get("group_attribute").asText());
        // Creating the same name again gives 409.
        assertEquals(409, call("POST", "/v1/saml", setting("okta-v1").toString(), bearer(admin)).status());

        assertEquals("access-v1", call("GET", "/v1/saml/okta-v1", null, bearer(admin)).json().get("service_provider_name").asText());
        JsonNode listed = call("GET", "/v1/saml", null, bearer(admin)).json();
        assertTrue(listed.findValuesAsText("name").contains("okta-v1"));

        Answer updated = call("PUT", "/v1/saml/okta-v1", setting("okta-v1").put("auto_redirect", true).toString(), bearer(admin));
        assertEquals(200, updated.status(), updated.body());
        assertTrue(call("GET", "/v1/saml/okta-v1", null, bearer(admin)).json().get("auto_redirect").asBoolean());
        // The name in the body must match the name in the path; "okta-other" against /okta-v1 is
        // refused.
        assertEquals(400, call("PUT", "/v1/saml/okta-v1", setting("okta-other").toString(), bearer(admin)).status());

        assertEquals(204, call("DELETE", "/v1/saml/okta-v1", null, bearer(admin)).status());
        assertEquals(404, call("GET", "/v1/saml/okta-v1", null, bearer(admin)).status());
    }

    @Test
    void refusesSettingsThatDoNotValidate() throws Exception {
        // A certificate that cannot be parsed gives 400 with a message naming the failure.
        Answer badCertificate = call("POST", "/v1/saml", setting("bad-cert").put("certificate", "not a certificate").toString(), bearer(admin));
        assertEquals(400, badCertificate.status(), badCertificate.body());
        assertTrue(badCertificate.body().contains("Failed to verify certificate"));
        // The refused create stored nothing.
        assertEquals(404, call("GET", "/v1/saml/bad-cert", null, bearer(admin)).status());

        // Upper-case letters in the name are refused.
        assertEquals(400, call("POST", "/v1/saml", setting("Upper").toString(), bearer(admin)).status());
        // A logout URL that is not a URL or a {baseurl} form is refused, and so is an empty login
        // URL below.
        assertEquals(400, call("POST", "/v1/saml", setting("bad-logout").put("logout_url", "nowhere").toString(), bearer(admin)).status());
        assertEquals(400, call("POST", "/v1/saml", setting("bad-login").put("login_url", "").toString(), bearer(admin)).status());
    }

    @Test
    void onlyAnAdminManagesSettings() throws Exception {
        createUser("saml-v1-user", "Saml-pass1");
        String user = tokenOf("saml-v1-user", "Saml-pass1", "{}");
        assertEquals(403, call("GET", "/v1/saml", null, bearer(user)).status());
        assertEquals(403, call("POST", "/v1/saml", setting("by-user").toString(), bearer(user)).status());
        // With no token at all the answer is 401, not 403.
        assertEquals(401, call("GET", "/v1/saml/general_settings", null).status());
    }

    @Test
    void switchesSamlOnAndOff() throws Exception {
        // Each PUT answers 204, and the following GET shows the flag it set.
        assertEquals(204, call("PUT", "/v1/saml/general_settings", "{\"enable\":true}", bearer(admin)).status());
        assertTrue(call("GET", "/v1/saml/general_settings", null, bearer(admin)).json().get("enable").asBoolean());
        assertEquals(204, call("PUT", "/v1/saml/general_settings", "{\"enable\":false}", bearer(admin)).status());
        assertFalse(call("GET", "/v1/saml/general_settings", null, bearer(admin)).json().get("enable").asBoolean());
    }
}
