/*
 * Tests the /v1/users API against the running server: creating, finding, changing and deleting
 * users, the access rules, and the invite-and-register flow. createDave prepares a user with a
 * group, an allowed IP and custom data, and returns the service-admin token the test then uses.
 * The access test expects 401 with no credentials and 403 for a plain user's token.
 */
package org.jalrenor.access.server.rest.resource.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UsersResourceTest extends AccessServerTestBase {

    /**
     * Request body for the test user: one group, one allowed IP and two custom-data entries, of
     * which apiKey is marked sensitive.
     */
    private static final String DAVE = "{\"username\":\"dave\",\"email\":\"dave@example.com\",\"password\":\"Dave-pass1\","
            + "\"groups\":[\"readers\"],\"allowed_ips\":[\"10.0.0.1\"],"
            + "\"custom_data\":{\"team\":{\"value\":\"blue\"},\"apiKey\":{\"value\":\"secret\",\"sensitive\":true}}}";

    @Autowired
    private GroupsService groupsService;

    /**
     * Deletes any earlier user of that name and creates the readers group if it is absent, so the
     * POST below meets the same state on every run. The group must exist, since an unknown group
     * makes creation fail with 400.
     */
    private String createDave() throws Exception {
        if (usersService.findOptionalUser("dave").isPresent()) {
            usersService.deleteAnonymous("dave");
        }
        if (groupsService.findByNames(java.util.List.of("readers"), false).isEmpty()) {
            groupsService.createGroupWithUsers(GroupSpec.builder().name("readers").build(), Set.of());
        }
        String service = serviceAdminToken("router@users");
        Answer created = call("POST", "/v1/users", DAVE, bearer(service));
        assertEquals(201, created.status(), created.body());
        return service;
    }

    @Test
    void createsUserWhoCanLogInAndRefusesADuplicate() throws Exception {
        String service = createDave();
        // The new user can get a token with its password over Basic auth.
        assertEquals(200, call("POST", "/v1/tokens", "{}", basic("dave", "Dave-pass1")).status());
        assertEquals(409, call("POST", "/v1/users", DAVE, bearer(service)).status());
        assertEquals(400, call("POST", "/v1/users", "{\"username\":\"erin\",\"groups\":[\"no-such-group\"]}", bearer(service)).status());
        // With no credentials but a worker call-depth header of 6, the create is answered 409
        // rather than 401.
        assertEquals(409, call("POST", "/v1/users", "{\"username\":\"erin\"}", "X-JFrog-Worker-Call-Depth", "6").status());

        // expand=groups returns group objects, so the name is read from the first one.
        JsonNode dave = call("GET", "/v1/users/dave?expand=groups", null, bearer(service)).json();
        assertEquals("readers", dave.get("groups").get(0).get("name").asText());
        assertEquals("10.0.0.1", dave.get("allowed_ips").get(0).asText());
    }

    @Test
    void findsUsersByFiltersAndExpandsPasswords() throws Exception {
        String service = createDave();
        // cd=key=value filters on custom data; combined with status=ENABLED, only the test user
        // matches.
        JsonNode found = call("GET", "/v1/users?cd=team=blue&status=ENABLED", null, bearer(service)).json().get("users");
        assertEquals(1, found.size());
        assertEquals("dave", found.get(0).get("username").asText());
        assertEquals(0, call("GET", "/v1/users?cd=team=red", null, bearer(service)).json().get("users").size());
        // With exactKeyMatch=false, a key fragment such as tea matches the team key.
        assertEquals(1, call("GET", "/v1/users?cd=tea&exactKeyMatch=false", null, bearer(service)).json().get("users").size());

        // expand=passwords adds the password hash, which starts with $2 rather than being the
        // plain password.
        JsonNode withPasswords = call("GET", "/v1/users?cd=team&expand=passwords", null, bearer(service)).json().get("users").get(0);
        assertTrue(withPasswords.get("password_hash").asText().startsWith("$2"));
        // expand=encryptedData returns the sensitive apiKey value in encrypted form, prefixed
        // ENC:, rather than the stored secret.
        JsonNode encrypted = call("GET", "/v1/users?cd=team&expand=encryptedData", null, bearer(service)).json().get("users").get(0);
        assertTrue(encrypted.get("custom_data").get("apiKey").asText().startsWith("ENC:"));

        assertEquals(404, call("GET", "/v1/users/nobody", null, bearer(service)).status());
        // A user's own token may not read users through /v1/users, not even itself.
        assertEquals(403, call("GET", "/v1/users/dave", null, bearer(tokenOf("dave", "Dave-pass1", "{}"))).status());
    }

    @Test
    void replacesPatchesAndDeletesUsers() throws Exception {
        String service = createDave();
        // PATCH changes only the fields sent: a null custom-data value removes that key, and the
        // untouched password still logs in.
        Answer patched = call("PATCH", "/v1/users/dave", "{\"first_name\":\"Dave\",\"custom_data\":{\"team\":null}}", bearer(service));
        assertEquals(200, patched.status(), patched.body());
        assertEquals("Dave", patched.json().get("first_name").asText());
        assertFalse(patched.json().get("custom_data").has("team"));
        assertEquals(200, call("POST", "/v1/tokens", "{}", basic("dave", "Dave-pass1")).status());

        Answer replaced = call("PUT", "/v1/users/dave", "{\"username\":\"dave\",\"password\":\"New-pass1\",\"status\":\"ENABLED\"}", bearer(service));
        assertEquals(200, replaced.status(), replaced.body());
        // A PUT without a username in the body is accepted too, with the path naming the user.
        assertEquals(200, call("PUT", "/v1/users/dave", "{\"password\":\"New-pass1\",\"status\":\"ENABLED\"}", bearer(service)).status());
        assertEquals(401, call("POST", "/v1/tokens", "{}", basic("dave", "Dave-pass1")).status());
        assertEquals(200, call("POST", "/v1/tokens", "{}", basic("dave", "New-pass1")).status());

        // Sets the last login time and IP; 42 is read back unchanged as last_login_time.
        assertEquals(204, call("PUT", "/v1/users/last_login/dave", "{\"last_login_time\":42,\"last_login_ip\":\"10.1.1.1\"}", bearer(service)).status());
        assertEquals(42, call("GET", "/v1/users/dave", null, bearer(service)).json().get("last_login_time").asLong());

        assertEquals(204, call("DELETE", "/v1/users/dave", null, bearer(service)).status());
        assertEquals(404, call("GET", "/v1/users/dave", null, bearer(service)).status());
    }

    @Test
    void onlyAnAdminCreatesListsAndDeletesUsers() throws Exception {
        String service = createDave();
        String dave = tokenOf("dave", "Dave-pass1", "{}");
        // Runs every check twice: once with no headers, expecting 401, and once with the plain
        // user's token, expecting 403.
        for (String[] caller : new String[][]{{}, bearer(dave)}) {
            int expected = caller.length == 0 ? 401 : 403;
            assertEquals(expected, call("POST", "/v1/users", "{\"username\":\"mallory\",\"password\":\"Secret1!x\"}", caller).status());
            assertEquals(expected, call("GET", "/v1/users", null, caller).status());
            assertEquals(expected, call("GET", "/v1/users?status=ENABLED", null, caller).status());
            assertEquals(expected, call("DELETE", "/v1/users/dave", null, caller).status());
            assertEquals(expected, call("GET", "/v1/auth/mfa/dave/status", null, caller).status());
        }
        // Service-admin token acting for the plain user: /ui calls are judged by that user's
        // rights and refused, while acting for admin they pass.
        String[] impersonated = {"Authorization", "Bearer " + service, "X-Origin-Username", "dave"};
        assertEquals(403, call("GET", "/ui/users", null, impersonated).status());
        assertEquals(403, call("DELETE", "/ui/groups", "{\"groupNames\":[\"readers\"]}", impersonated).status());
        assertEquals(200, call("GET", "/ui/users", null, "Authorization", "Bearer " + service, "X-Origin-Username", "admin").status());
        assertEquals(200, call("GET", "/v1/users", null, bearer(tokenOf("admin", "password", "{}"))).status());
    }

    @Test
    void invitedUserRegistersWithTheTokenOfTheLink() throws Exception {
        String service = serviceAdminToken("router@users");
        usersService.findOptionalUser("frank").ifPresent(user -> usersService.deleteAnonymous("frank"));
        // initialize needs a service-admin token; the admin user's own token gets 403.
        assertEquals(403, call("POST", "/v1/users/initialize", "{\"username\":\"frank\"}", bearer(tokenOf("admin", "password", "{}"))).status());
        Answer link = call("POST", "/v1/users/initialize", "{\"username\":\"frank\",\"email\":\"frank@example.com\",\"first_name\":\"Frank\"}", bearer(service));
        assertEquals(200, link.status(), link.body());
        // The registration token is whatever follows token= in the returned link.
        String token = link.json().get("registration_link").asText().replaceAll(".*token=", "");

        String admin = tokenOf("admin", "password", "{}");
        // An unknown registration token is answered with 409.
        assertEquals(409, call("POST", "/v1/users/register", "{\"registration_token\":\"wrong\",\"password\":\"x\"}", bearer(admin)).status());
        assertEquals(200, call("POST", "/v1/users/register", "{\"registration_token\":\"" + token + "\",\"password\":\"Frank-1\"}", bearer(admin)).status());
        assertEquals(200, call("POST", "/v1/tokens", "{}", basic("frank", "Frank-1")).status());
        // The first name given at initialize survives registration.
        assertEquals("Frank", call("GET", "/v1/users/frank", null, bearer(service)).json().get("first_name").asText());
        // The invite endpoint answers 200 without any credentials.
        assertEquals(200, call("POST", "/v1/users/invite", "{\"invited_email\":\"gina@example.com\"}").status());
    }
}
