/*
 * Runs the licence-gated Crowd features against a Crowd server started once for the class with two
 * groups and two users. configure enables the integration through the admin API with that server's
 * URL and application credentials. Every test ends by disabling it again, so each test starts with
 * the integration off. The tests cover saving and reading the setting with its password encrypted,
 * logging in with the Crowd password of a CROWD-realm user, and SSO login and logout with a Crowd
 * session token.
 */
package org.jalrenor.access.server.rest.resource.crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.LicensedServerTestBase;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.stubs.crowd.CrowdServerStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Crowd jobs behind the licence check, in a server whose licence service is replaced by a
 * licensed one (a second Spring context), against a Crowd stand-in.
 */
class CrowdLicensedTest extends LicensedServerTestBase {

    private static CrowdServerStandIn crowd;

    @Autowired
    private GroupsService groupsService;

    @BeforeAll
    static void startCrowd() throws Exception {
        crowd = new CrowdServerStandIn(0, "access-app", "app-secret");
        crowd.addGroup("crowd-sso-devs", "Developers");
        crowd.addGroup("crowd-sso-unknown", "Not here");
        crowd.addUser("dave", "dave-crowd-pass");
        // erin belongs to both groups, but only crowd-sso-devs is created locally, and that
        // decides the groups list checked at SSO login.
        crowd.addUser("erin", "erin-crowd-pass", "crowd-sso-devs", "crowd-sso-unknown");
        crowd.start();
    }

    @AfterAll
    static void stopCrowd() {
        crowd.stop();
    }

    @AfterEach
    void disableCrowd() throws Exception {
        call("PUT", "/v1/crowd", "{\"enable_integration\":false}", bearer(tokenOf("admin", "password", "{}")));
    }

    /**
     * extra is spliced in before the closing brace, so it must be empty or begin with a comma.
     */
    private Answer configure(String extra) throws Exception {
        return call("PUT", "/v1/crowd", "{\"enable_integration\":true,\"server_url\":\"" + crowd.getUrl()
                + "\",\"application_name\":\"access-app\",\"password\":\"app-secret\"" + extra + "}", bearer(tokenOf("admin", "password", "{}")));
    }

    @Test
    void savesTheSettingWithThePasswordEncrypted() throws Exception {
        Answer saved = configure(",\"custom_cookie_token_key\":\"my.crowd.cookie\"");
        assertEquals(200, saved.status(), saved.body());
        // The response returns the password in its stored form, which must differ from the plain
        // application secret.
        assertNotEquals("app-secret", saved.json().get("password").asText());
        assertEquals("my.crowd.cookie", saved.json().get("custom_cookie_token_key").asText());

        JsonNode read = call("GET", "/v1/crowd", null, bearer(tokenOf("admin", "password", "{}"))).json();
        assertTrue(read.get("enable_integration").asBoolean());
        assertEquals(crowd.getUrl(), read.get("server_url").asText());
        assertNotEquals("app-secret", read.get("password").asText());

        String service = serviceAdminToken("router@crowd-licensed");
        // Sends back the encrypted password read above. The test expects both the UI save and the
        // connection test to succeed with it in place of the plain secret.
        String uiSetting = "{\"enableIntegration\":true,\"serverUrl\":\"" + crowd.getUrl() + "\",\"applicationName\":\"access-app\",\"password\":\""
                + read.get("password").asText() + "\"}";
        Answer uiSaved = call("PUT", "/ui/crowd", uiSetting, bearer(service));
        assertEquals(200, uiSaved.status(), uiSaved.body());
        assertEquals(204, call("POST", "/ui/crowd/test", uiSetting, bearer(service)).status());
    }

    @Test
    void crowdUserLogsInWithTheCrowdPasswordWhileCrowdIsEnabled() throws Exception {
        // Removes any dave left by an earlier run so that createAnonymous does not meet an
        // existing user.
        usersService.findOptionalUser("dave").ifPresent(user -> usersService.deleteAnonymous("dave"));
        // dave exists locally in the CROWD realm with no password set here, so the basic login
        // below can only succeed through Crowd.
        usersService.createAnonymous(UserSpec.builder().username("dave").realm(Realm.CROWD).build(), false);
        assertEquals(200, configure("").status());

        assertEquals(200, call("POST", "/v1/tokens", "{}", basic("dave", "dave-crowd-pass")).status());
        assertEquals(401, call("POST", "/v1/tokens", "{}", basic("dave", "wrong-pass")).status());

        // Called directly mid-test to show that the same credentials fail once the integration is
        // off. The AfterEach disables it again.
        disableCrowd();
        assertEquals(401, call("POST", "/v1/tokens", "{}", basic("dave", "dave-crowd-pass")).status());
    }

    @Test
    void logsInAndOutWithACrowdSsoToken() throws Exception {
        // Created only when missing, since the group may survive from an earlier run.
        // crowd-sso-unknown is never created, so login should list crowd-sso-devs alone.
        if (!groupsService.allExist(List.of("crowd-sso-devs"))) {
            groupsService.createGroupWithUsers(GroupSpec.builder().name("crowd-sso-devs").realm(Realm.CROWD).build(), null);
        }
        // Deleting erin first makes the SSO login create her through auto_user_creation.
        // existsInDB and her CROWD realm then confirm this.
        usersService.findOptionalUser("erin").ifPresent(user -> usersService.deleteAnonymous("erin"));
        assertEquals(200, configure(",\"auto_user_creation\":true").status());
        String token = crowd.createSession("erin");

        Answer login = call("POST", "/ui/crowd/sso/login", "{\"ssoToken\":\"" + token + "\"}");
        assertEquals(200, login.status(), login.body());
        assertEquals("erin", login.json().get("name").asText());
        assertTrue(login.json().get("existsInDB").asBoolean());
        assertEquals("[\"crowd-sso-devs\"]", login.json().get("groups").toString());
        assertEquals(Realm.CROWD, usersService.findByUsername("erin").getRealm());

        assertEquals(204, call("POST", "/ui/crowd/sso/logout", "{\"ssoToken\":\"" + token + "\"}").status());
        // Logout ends the Crowd session, so the same token can no longer log in.
        assertEquals(401, call("POST", "/ui/crowd/sso/login", "{\"ssoToken\":\"" + token + "\"}").status());
    }
}
