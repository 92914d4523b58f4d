/*
 * Drives user administration at /ui/users the way the UI calls it, with a service-admin token made
 * before each test and a header naming the acting user. The tests create, edit, page, invite,
 * expire and unlock users, and check the results over HTTP and directly through usersService. Mail
 * is read back from the autowired mail bean, whose lastSentTo gives the last message sent to an
 * address, so invitation tokens come from the mailed text. Tests remove leftovers of their own
 * users first so that a rerun starts without them.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.mail.MailStandIn;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The UI's user administration at /ui/users, called as the UI calls it: a service-admin token
 * acting for a user.
 */
class UiUsersResourceTest extends AccessServerTestBase {

    @Autowired
    private MailStandIn mailStandIn;
    private String serviceAdmin;

    @BeforeEach
    void serviceAdmin() throws Exception {
        serviceAdmin = serviceAdminToken("router@uiu");
    }

    /**
     * Header pairs for call: the service-admin bearer plus X-Origin-Username, the user the request
     * acts for.
     */
    private String[] as(String username) {
        return new String[]{"Authorization", "Bearer " + serviceAdmin, "X-Origin-Username", username};
    }

    /**
     * Removes each named user that exists and skips the rest, so a missing user is never passed to
     * deleteAnonymous.
     */
    private void delete(String... usernames) {
        for (String username : usernames) {
            usersService.findOptionalUser(username).ifPresent(user -> usersService.deleteAnonymous(username));
        }
    }

    @Test
    void createsReadsUpdatesListsAndDeletesUsers() throws Exception {
        delete("uiu-carol");
        Answer created = call("POST", "/ui/users", "{\"username\":\"uiu-carol\",\"email\":\"carol@uiu.io\",\"password\":\"Carol-pass1\","
                + "\"policyManager\":true,\"resourcesManager\":true,\"manageWebhook\":true}", as("admin"));
        assertEquals(201, created.status(), created.body());
        JsonNode carol = call("GET", "/ui/users/uiu-carol", null, as("admin")).json();
        assertEquals("carol@uiu.io", carol.get("email").asText());
        assertTrue(carol.get("policyManager").asBoolean() && carol.get("resourcesManager").asBoolean() && carol.get("manageWebhook").asBoolean());

        // The update carries no password, and the login check below shows the old password still
        // works afterwards.
        assertEquals(200, call("PUT", "/ui/users/uiu-carol", "{\"email\":\"carol2@uiu.io\",\"groups\":[],\"admin\":true,\"manageWebhook\":false}", as("admin")).status());
        carol = call("GET", "/ui/users/uiu-carol", null, as("admin")).json();
        assertEquals("carol2@uiu.io", carol.get("email").asText());
        assertTrue(carol.get("admin").asBoolean());
        assertFalse(carol.get("manageWebhook").asBoolean());
        assertEquals(200, call("POST", "/v1/auth/authenticate", "{\"username\":\"uiu-carol\",\"password\":\"Carol-pass1\"}").status());

        JsonNode page = call("GET", "/ui/users?username=uiu-car&limit=5", null, as("admin")).json();
        assertEquals("uiu-carol", page.get("users").get(0).get("username").asText());
        // The page cursor equals the username of its single match, uiu-carol.
        assertEquals("uiu-carol", page.get("cursor").asText());
        assertTrue(call("GET", "/ui/users/realms", null, as("admin")).body().contains("internal"));
        // admin:true from the update puts uiu-carol among the admins.
        assertTrue(call("GET", "/ui/users/admins", null, as("admin")).body().contains("uiu-carol"));
        // At least the admin user and uiu-carol exist, so the count is above one.
        assertTrue(call("GET", "/ui/users/total_count", null, as("admin")).json().get("total_count").asInt() > 1);

        assertEquals(204, call("POST", "/ui/users/delete", "{\"usernames\":[\"uiu-carol\"]}", as("admin")).status());
        assertEquals(404, call("GET", "/ui/users/uiu-carol", null, as("admin")).status());
    }

    @Test
    void onlyAnAdminManagesUsersAndAnAuditorTakesNoOtherRole() throws Exception {
        createUser("uiu-dan", "Dan-pass1");
        assertEquals(403, call("GET", "/ui/users/admin", null, as("uiu-dan")).status());
        assertEquals(403, call("POST", "/ui/users", "{\"username\":\"uiu-eve\",\"password\":\"Eve-pass1\"}", as("uiu-dan")).status());
        // Asking for the platform auditor role together with admin is rejected with 400, because
        // the auditor takes no other role.
        Answer auditor = call("POST", "/ui/users", "{\"username\":\"uiu-eve\",\"password\":\"Eve-pass1\",\"platformAuditor\":true,\"admin\":true}", as("admin"));
        assertEquals(400, auditor.status());
        // The anonymous user cannot be edited.
        assertEquals(400, call("PUT", "/ui/users/anonymous", "{\"email\":\"anon@uiu.io\"}", as("admin")).status());
    }

    @Test
    void invitesUsersAndInvitesAgain() throws Exception {
        delete("uiu-ivy", "ivan@uiu.io");
        assertEquals(201, call("POST", "/ui/users/invite", "{\"username\":\"uiu-ivy\",\"email\":\"ivy@uiu.io\",\"resourcesManager\":true}", as("admin")).status());
        String link = mailStandIn.lastSentTo("ivy@uiu.io").orElseThrow().text();
        assertTrue(link.contains("/ui/register?token="), link);
        assertTrue(call("GET", "/ui/users/uiu-ivy", null, as("admin")).json().get("resourcesManager").asBoolean());
        // Before registering, the invited user cannot log in with this password.
        assertEquals(401, call("POST", "/v1/auth/authenticate", "{\"username\":\"uiu-ivy\",\"password\":\"Password1!\"}").status());

        // The batch invite reports per entry: the new email-only user is invited, while the
        // existing uiu-ivy gets invited false and an error message, and the request as a whole
        // still succeeds.
        JsonNode invited = call("POST", "/ui/users/inviteUsers", "{\"inviteUserRequests\":[{\"email\":\"ivan@uiu.io\"},{\"username\":\"uiu-ivy\",\"email\":\"ivy@uiu.io\"}]}",
                as("admin")).json().get("users");
        assertEquals("ivan@uiu.io", invited.get(0).get("username").asText());
        assertTrue(invited.get(0).get("invited").asBoolean());
        assertFalse(invited.get(1).get("invited").asBoolean());
        assertTrue(invited.get(1).get("error_msg").asText().contains("already exists"));
        // A single invite of an existing user fails with 409 instead.
        assertEquals(409, call("POST", "/ui/users/invite", "{\"username\":\"uiu-ivy\",\"email\":\"ivy@uiu.io\"}", as("admin")).status());

        assertEquals(200, call("POST", "/ui/users/reinvite", "{\"invited_email\":\"ivy@uiu.io\"}", as("admin")).status());
        // Reinvite mails a new link, and everything up to token= is stripped to leave the
        // registration token.
        String token = mailStandIn.lastSentTo("ivy@uiu.io").orElseThrow().text().replaceAll(".*token=", "");
        assertEquals(200, call("POST", "/v1/users/register", "{\"registration_token\":\"" + token + "\",\"password\":\"Ivy-pass1\"}",
                bearer(tokenOf("admin", "password", "{}"))).status());
        assertEquals(200, call("POST", "/v1/auth/authenticate", "{\"username\":\"uiu-ivy\",\"password\":\"Ivy-pass1\"}").status());
    }

    @Test
    void unlocksExpiresAndRevalidatesPasswordsAndChecksExternalStatus() throws Exception {
        createUser("uiu-fay", "Fay-pass1");
        assertEquals(200, call("POST", "/ui/users/uiu-fay/expire_password", null, as("admin")).status());
        assertTrue(call("GET", "/ui/users/uiu-fay", null, as("admin")).json().get("credentialsExpired").asBoolean());
        assertEquals(200, call("POST", "/ui/users/uiu-fay/unexpire_password", null, as("admin")).status());
        assertFalse(call("GET", "/ui/users/uiu-fay", null, as("admin")).json().get("credentialsExpired").asBoolean());
        // The all-users variants are checked through usersService, reading back only uiu-fay's
        // state.
        assertEquals(200, call("POST", "/ui/users/expirePasswordForAllUsers", null, as("admin")).status());
        assertTrue(usersService.findByUsername("uiu-fay").isCredentialsExpired());
        assertEquals(200, call("POST", "/ui/users/unExpirePasswordForAllUsers", null, as("admin")).status());
        assertFalse(usersService.findByUsername("uiu-fay").isCredentialsExpired());

        assertEquals(200, call("POST", "/ui/users/unlock_users", "{\"usernames\":[\"uiu-fay\"]}", as("admin")).status());
        assertEquals(200, call("POST", "/ui/users/unlockAllUsers", null, as("admin")).status());

        // external_status puts its result in the body's code field: OK for the internal realm and
        // BAD_REQUEST for SAML.
        assertEquals("OK", call("POST", "/ui/users/external_status", "{\"username\":\"uiu-fay\",\"realm\":\"INTERNAL\"}", as("admin")).json().get("code").asText());
        assertEquals("BAD_REQUEST", call("POST", "/ui/users/external_status", "{\"username\":\"uiu-fay\",\"realm\":\"SAML\"}", as("admin")).json().get("code").asText());
    }
}
