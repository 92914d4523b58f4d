/*
 * Integration tests of the v1 authentication endpoints. They cover password authentication with
 * lock-out and unlocking, login recording that only a service admin may trigger, and token
 * verification against an audience. Admin calls use the admin user with password "password".
 */
package org.jalrenor.access.server.rest.resource.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class AuthenticationResourceTest extends AccessServerTestBase {

    private Answer authenticate(String username, String password) throws Exception {
        // The JSON body is built by string concatenation without escaping, so the username and
        // password must not contain quotes or backslashes.
        return call("POST", "/v1/auth/authenticate", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
    }

    @Test
    void authenticatesAndLocksAfterTheConfiguredFailuresUntilUnlocked() throws Exception {
        createUser("hank", "Hank-pass1");
        Answer ok = authenticate("hank", "Hank-pass1");
        assertEquals(200, ok.status(), ok.body());
        assertEquals("hank", ok.json().get("username").asText());

        lock("hank");
        // Unlocking one user needs admin rights: the locked user's own token gets 403 and an admin
        // token gets 200.
        assertEquals(403, call("POST", "/v1/users/unlock/hank", null, bearer(tokenOf("hank", "Hank-pass1", "{}"))).status());
        assertEquals(200, call("POST", "/v1/users/unlock/hank", null, bearer(tokenOf("admin", "password", "{}"))).status());
        assertEquals(200, authenticate("hank", "Hank-pass1").status());

        lock("hank");
        // This unlock-all call carries no Authorization header and still answers 200.
        assertEquals(200, call("POST", "/v1/users/unlock", "{\"unlock_all\":true}").status());
        assertEquals(200, authenticate("hank", "Hank-pass1").status());
    }

    private void lock(String username) throws Exception {
        // Five wrong passwords each answer 401. After them even the right password answers 401,
        // with a body mentioning "blocked", which shows the lock-out has begun.
        for (int i = 0; i < 5; i++) {
            assertEquals(401, authenticate(username, "wrong").status());
        }
        Answer locked = authenticate(username, "Hank-pass1");
        assertEquals(401, locked.status());
        assertTrue(locked.body().contains("blocked"), locked.body());
    }

    @Test
    void loginNeedsAServiceAdminAndRecordsTheLogin() throws Exception {
        createUser("ivy", "Ivy-pass1");
        String body = "{\"username\":\"ivy\",\"password\":\"Ivy-pass1\"}";
        // A plain admin token is refused here; only a service admin may call login.
        assertEquals(403, call("POST", "/v1/auth/login", body, bearer(tokenOf("admin", "password", "{}"))).status());
        assertEquals(200, call("POST", "/v1/auth/login", body, bearer(serviceAdminToken("router@auth"))).status());
        // A last_login_time above 0 shows that the login call recorded the user's login.
        assertTrue(call("GET", "/v1/users/ivy", null, bearer(serviceAdminToken("router@auth"))).json().get("last_login_time").asLong() > 0);
    }

    @Test
    void verifiesTokensForAnAudience() throws Exception {
        // The audience is sent as form data. The wildcard lets a token bound to one service type
        // verify for any instance of that type, such as jfrt@01, but not for another type.
        String token = tokenOf("admin", "password", "audience=jfrt@*");
        // The token is posted as text/plain so that call does not send it as a form.
        Answer verified = call("POST", "/v1/auth/verify?audience_service_id=jfrt@01", token, "Content-Type", "text/plain");
        assertTrue(verified.json().get("successful").asBoolean(), verified.body());
        Answer otherAudience = call("POST", "/v1/auth/verify?audience_service_id=jfxr@01", token, "Content-Type", "text/plain");
        assertFalse(otherAudience.json().get("successful").asBoolean());
        // A body that is not a token fails with reason "Bad credentials", even without an audience
        // parameter.
        Answer junk = call("POST", "/v1/auth/verify", "junk", "Content-Type", "text/plain");
        assertFalse(junk.json().get("successful").asBoolean());
        assertEquals("Bad credentials", junk.json().get("reason").asText());
    }
}
