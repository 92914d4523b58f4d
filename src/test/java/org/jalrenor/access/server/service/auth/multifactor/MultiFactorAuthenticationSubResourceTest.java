/*
 * Tests the TOTP multi-factor flow: the code helper against an RFC 6238 test vector, then
 * enrollment, verification and reset over HTTP. Enrollment leaves the user PENDING until a correct
 * code is verified, which makes it ENABLED, and deleting the status returns it to NONE. Status
 * reads use a service admin token, while enroll, verify and delete are sent without one.
 */
package org.jalrenor.access.server.service.auth.multifactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class MultiFactorAuthenticationSubResourceTest extends AccessServerTestBase {

    /**
     * The counter is the 30-second step number: 59 s / 30 s floors to 1.
     */
    @Test
    void codesFollowRfc6238() {
        // RFC 6238 appendix B, SHA-1 at T = 59 s: 94287082; six digits keep 287082.
        assertEquals("287082", MultiFactorAuthenticationService.code("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 1));
    }

    @Test
    void enrolledUserIsVerifiedByTheCurrentCodeOnly() throws Exception {
        createUser("mia", "Mia-pass1");
        String[] service = bearer(serviceAdminToken("router@mfa"));
        // The config is read without credentials and lists totp as its only authenticator.
        assertEquals("[\"totp\"]", call("GET", "/v1/auth/mfa/config", null).json().get("authenticators").toString());
        // Enrolling with sms, which is not in that list, is refused.
        assertEquals(400, call("POST", "/v1/auth/mfa/sms/enroll", "{\"username\":\"mia\"}").status());

        Answer enrolled = call("POST", "/v1/auth/mfa/totp/enroll", "{\"username\":\"mia\"}");
        assertEquals(201, enrolled.status(), enrolled.body());
        String key = enrolled.json().get("key").asText();
        // barcode holds an otpauth URI for the new key.
        assertTrue(enrolled.json().get("barcode").asText().startsWith("otpauth://totp/"));
        assertEquals("PENDING", call("GET", "/v1/auth/mfa/mia/status", null, service).json().get("status").asText());

        // Milliseconds divided by 30000 give the current 30-second step, used as the counter.
        String code = MultiFactorAuthenticationService.code(key, System.currentTimeMillis() / 30_000);
        // Picks a six-digit value sure to differ from the right code.
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals(401, call("POST", "/v1/auth/mfa/totp/verify", "{\"username\":\"mia\",\"code\":\"" + wrong + "\"}").status());
        assertEquals(204, call("POST", "/v1/auth/mfa/totp/verify", "{\"username\":\"mia\",\"code\":\"" + code + "\"}").status());
        assertEquals("ENABLED", call("GET", "/v1/auth/mfa/mia/status", null, service).json().get("status").asText());

        // Sent without credentials, the reset answers 205 Reset Content.
        assertEquals(205, call("DELETE", "/v1/auth/mfa/mia/status", null).status());
        assertEquals("NONE", call("GET", "/v1/auth/mfa/mia/status", null, service).json().get("status").asText());
    }
}
