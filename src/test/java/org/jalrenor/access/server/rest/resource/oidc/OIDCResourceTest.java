/*
 * Sends one request to each OIDC endpoint family, as admin, as service admin or with no token, and
 * expects 403 every time. The provider named refused never exists, and the exchange body holds
 * placeholder values, yet the answer is still 403, so the refusal does not depend on a provider or
 * on a valid body.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

/**
 * Without a licence: the OIDC and GitHub jobs behind {@code @Entitled} are refused.
 */
class OIDCResourceTest extends AccessServerTestBase {

    @Test
    void everyOidcJobIsRefusedWithoutALicence() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        String service = serviceAdminToken("router@oidc-refused");
        String provider = "{\"name\":\"refused\",\"issuer_url\":\"http://127.0.0.1:1\"}";
        assertEquals(403, call("POST", "/v1/oidc", provider, bearer(admin)).status());
        assertEquals(403, call("GET", "/v1/oidc", null, bearer(admin)).status());
        assertEquals(403, call("DELETE", "/v1/oidc/refused", null, bearer(admin)).status());
        assertEquals(403, call("GET", "/v1/oidc/refused/identity_mappings", null, bearer(admin)).status());
        // The exchange sends no Authorization header and is refused with 403 just the same.
        assertEquals(403, call("POST", "/v1/oidc/token", "{\"grant_type\":\"g\",\"subject_token_type\":\"t\",\"subject_token\":\"s\",\"provider_name\":\"refused\"}").status());
        assertEquals(403, call("POST", "/ui/oidc", provider, bearer(service)).status());
        assertEquals(403, call("GET", "/ui/oidc/templates", null, bearer(service)).status());
        assertEquals(403, call("GET", "/ui/oidc/refused/claims", null, bearer(admin)).status());
        assertEquals(403, call("GET", "/ui/oidc/refused/identity_mappings", null, bearer(service)).status());
        // Unlike the OIDC paths, /ui/github answers 404 here; only OIDCLicensedTest builds that
        // resource in its context.
        assertEquals(404, call("GET", "/ui/github/repositories", null, bearer(service)).status());
    }
}
