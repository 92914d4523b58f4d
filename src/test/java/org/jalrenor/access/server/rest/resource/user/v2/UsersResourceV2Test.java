/*
 * Runs the /v2/users endpoints against a server without a licence. Endpoints under the licence
 * check answer 403 with a message naming the licence, while unlocking a user, expiring or
 * unexpiring every password and moving users between realms still work. Each of those also checks
 * who may call it: the admin for unlocking and expiry, a service admin token for the realm move.
 */
package org.jalrenor.access.server.rest.resource.user.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.user.UserSpec;
import org.junit.jupiter.api.Test;

/**
 * The /v2/users jobs in a server without licence: the licensed ones are refused, the others run.
 */
class UsersResourceV2Test extends AccessServerTestBase {

    @Test
    void withoutALicenceTheLicensedEndpointsAreRefused() throws Exception {
        String[] admin = bearer(tokenOf("admin", "password", "{}"));
        Answer created = call("POST", "/v2/users", "{\"username\":\"v2-unlicensed\",\"email\":\"u@v2.io\",\"password\":\"Unl-pass1\"}", admin);
        assertEquals(403, created.status());
        // The refusal names the licence in its body.
        assertTrue(created.body().contains("license"), created.body());
        assertEquals(403, call("GET", "/v2/users", null, admin).status());
        assertEquals(403, call("GET", "/v2/users?resourceName=v2-libs&resourceType=repo&role=v2-no-role", null, admin).status());
        assertEquals(403, call("GET", "/v2/users/admin", null, admin).status());
        assertEquals(403, call("PATCH", "/v2/users/admin/groups", "{\"add\":[\"v2-any\"]}", admin).status());
        assertEquals(403, call("PUT", "/v2/users/admin/password", "{\"password\":\"x\"}", admin).status());
        // Without any credentials the answer is 401, not the licence 403.
        assertEquals(401, call("GET", "/v2/users/admin", null).status());
    }

    @Test
    void unlocksAUserLockedByFailedLogins() throws Exception {
        createUser("v2-locked", "Locked-pass1");
        // Five failed logins in a row, enough here to block the account.
        for (int i = 0; i < 5; i++) {
            call("POST", "/v1/auth/authenticate", "{\"username\":\"v2-locked\",\"password\":\"wrong\"}");
        }
        String login = "{\"username\":\"v2-locked\",\"password\":\"Locked-pass1\"}";
        Answer locked = call("POST", "/v1/auth/authenticate", login);
        // The right password is now refused too, with "blocked" in the body.
        assertEquals(401, locked.status());
        assertTrue(locked.body().contains("blocked"), locked.body());

        // A user can't unlock itself.
        assertEquals(403, call("POST", "/v2/users/v2-locked/unlock", null, bearer(tokenOf("v2-locked", "Locked-pass1", "{}"))).status());
        // %3Cb%3E decodes to "<b>", and a username like that is refused.
        assertEquals(400, call("POST", "/v2/users/%3Cb%3E/unlock", null, bearer(tokenOf("admin", "password", "{}"))).status());
        assertEquals(204, call("POST", "/v2/users/v2-locked/unlock", null, bearer(tokenOf("admin", "password", "{}"))).status());
        // After the admin's unlock, the right password logs in again.
        assertEquals(200, call("POST", "/v1/auth/authenticate", login).status());
    }

    @Test
    void expiresAndUnexpiresThePasswordsOfAllUsers() throws Exception {
        createUser("v2-expiring", "Expiring-pass1");
        String[] admin = bearer(tokenOf("admin", "password", "{}"));
        String login = "{\"username\":\"v2-expiring\",\"password\":\"Expiring-pass1\"}";
        // An ordinary user can't expire all passwords.
        assertEquals(403, call("POST", "/v2/users/expire_password_for_all_users", null, bearer(tokenOf("v2-expiring", "Expiring-pass1", "{}"))).status());
        // The finally block unexpires every password even if an assertion fails, so other tests
        // are not left with expired users.
        try {
            Answer expired = call("POST", "/v2/users/expire_password_for_all_users", null, admin);
            assertEquals(200, expired.status());
            assertEquals("All users credentials were successfully expired", expired.body());
            // Login still answers, but reports the password as expired.
            assertTrue(call("POST", "/v1/auth/authenticate", login).json().get("password_expired").asBoolean());
        } finally {
            assertEquals(200, call("POST", "/v2/users/unexpire_password_for_all_users", null, admin).status());
        }
        assertEquals(false, call("POST", "/v1/auth/authenticate", login).json().get("password_expired").asBoolean());
    }

    @Test
    void movesTheUsersOfARealmToAnother() throws Exception {
        // Drops a user left from an earlier run before creating it again.
        usersService.findOptionalUser("v2-jira").ifPresent(user -> usersService.deleteAnonymous("v2-jira"));
        usersService.createAnonymous(UserSpec.builder().username("v2-jira").realm(Realm.JIRA).build(), false);
        // The admin's user token is refused; the move is made below with a service admin token.
        assertEquals(403, call("PUT", "/v2/users/realms/JIRA/update/SCIM", null, bearer(tokenOf("admin", "password", "{}"))).status());

        Answer moved = call("PUT", "/v2/users/realms/JIRA/update/SCIM", null, bearer(serviceAdminToken("router@v2users")));
        assertEquals(200, moved.status());
        // Only the end of the message is checked, not the count before it.
        assertTrue(moved.body().endsWith("user(s) successfully updated with realm SCIM"), moved.body());
        assertEquals(Realm.SCIM, usersService.findByUsername("v2-jira").getRealm());
        usersService.deleteAnonymous("v2-jira");
    }
}
