/*
 * Checks the Crowd endpoints of a server without a licence against a Crowd server holding user
 * carol in two groups. Admins and the service admin can read the disabled default setting, while
 * writes and SSO are refused with 403. The connection test and group search take the setting in
 * the request body, and import takes only the chosen groups, so none of them needs a saved
 * configuration.
 */
package org.jalrenor.access.server.rest.resource.crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.stubs.crowd.CrowdServerStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Crowd endpoints without a licence, against a Crowd stand-in.
 */
class CrowdResourceTest extends AccessServerTestBase {

    private static CrowdServerStandIn crowd;

    @Autowired
    private GroupsService groupsService;

    @BeforeAll
    static void startCrowd() throws Exception {
        crowd = new CrowdServerStandIn(0, "access-app", "app-secret");
        crowd.addGroup("crowd-search-devs", "Developers");
        crowd.addGroup("crowd-search-ops", "Operators");
        crowd.addUser("carol", "carol-pass", "crowd-search-devs", "crowd-search-ops");
        crowd.start();
    }

    @AfterAll
    static void stopCrowd() {
        crowd.stop();
    }

    /**
     * Builds the UI form of the setting, which uses camelCase keys unlike the snake_case /v1 form.
     * This lets tests vary only the application password.
     */
    private static String uiSetting(String applicationPassword) {
        return "{\"enableIntegration\":true,\"serverUrl\":\"" + crowd.getUrl() + "\",\"applicationName\":\"access-app\",\"password\":\""
                + applicationPassword + "\"}";
    }

    @Test
    void settingIsReadByAdminsAndWrittenOnlyWithALicence() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        String service = serviceAdminToken("router@crowd-read");
        Answer setting = call("GET", "/v1/crowd", null, bearer(admin));
        assertEquals(200, setting.status(), setting.body());
        assertFalse(setting.json().get("enable_integration").asBoolean());
        // The default cookie key when no setting has been saved.
        assertEquals("crowd.token_key", setting.json().get("custom_cookie_token_key").asText());
        Answer uiSetting = call("GET", "/ui/crowd", null, bearer(service));
        assertEquals(200, uiSetting.status(), uiSetting.body());
        assertFalse(uiSetting.json().get("enableIntegration").asBoolean());

        createUser("crowd-reader", "Reader-pass1");
        // A plain user may not read the setting.
        assertEquals(403, call("GET", "/v1/crowd", null, bearer(tokenOf("crowd-reader", "Reader-pass1", "{}"))).status());

        // Writing is licence-gated, so even the admin and the service admin get 403 here.
        assertEquals(403, call("PUT", "/v1/crowd", "{\"enable_integration\":false}", bearer(admin)).status());
        assertEquals(403, call("PUT", "/ui/crowd", "{\"enableIntegration\":false}", bearer(service)).status());
    }

    @Test
    void testsTheConnectionWithTheApplicationPassword() throws Exception {
        String service = serviceAdminToken("router@crowd-test");
        assertEquals(204, call("POST", "/ui/crowd/test", uiSetting("app-secret"), bearer(service)).status());

        // A wrong application password gives 400 with a message naming the application name or
        // password.
        Answer refused = call("POST", "/ui/crowd/test", uiSetting("wrong-secret"), bearer(service));
        assertEquals(400, refused.status());
        assertTrue(refused.body().contains("application name or password"), refused.body());
    }

    @Test
    void searchesTheCrowdGroupsOfAUser() throws Exception {
        String service = serviceAdminToken("router@crowd-search");
        // crowd-search-ops is made to exist locally while crowd-search-devs does not, which is
        // what the two existence flags below check. The group is created only when missing since
        // it may survive from an earlier run.
        if (!groupsService.allExist(List.of("crowd-search-ops"))) {
            groupsService.createGroupWithUsers(GroupSpec.builder().name("crowd-search-ops").build(), null);
        }
        Answer found = call("POST", "/ui/crowd/search?username=carol", uiSetting("app-secret"), bearer(service));
        assertEquals(200, found.status(), found.body());
        JsonNode groups = found.json();
        // Both of carol's groups come back, devs first and then ops, each with its Crowd
        // description.
        assertEquals(2, groups.size());
        assertEquals("crowd-search-devs", groups.get(0).get("groupName").asText());
        assertEquals("Developers", groups.get(0).get("description").asText());
        assertFalse(groups.get(0).get("existsInArtifactory").asBoolean());
        assertTrue(groups.get(1).get("existsInArtifactory").asBoolean());

        // A username unknown to Crowd gives 404.
        assertEquals(404, call("POST", "/ui/crowd/search?username=nobody", uiSetting("app-secret"), bearer(service)).status());
    }

    @Test
    void importsTheChosenGroups() throws Exception {
        String service = serviceAdminToken("router@crowd-import");
        // Only the entry flagged for import should be created locally, in the CROWD realm. The
        // other entry must not exist afterwards.
        String groups = "[{\"groupName\":\"crowd-import-devs\",\"description\":\"Developers\",\"importIntoArtifactory\":true},"
                + "{\"groupName\":\"crowd-import-qa\",\"importIntoArtifactory\":false}]";
        // call takes header name and value pairs after the body. Here the JSON Content-Type is set
        // beside the bearer token.
        assertEquals(200, call("POST", "/ui/crowd/import", groups, "Authorization", "Bearer " + service, "Content-Type", "application/json").status());

        assertEquals(Realm.CROWD, groupsService.findByNames(List.of("crowd-import-devs"), false).getFirst().getRealm());
        assertFalse(groupsService.allExist(List.of("crowd-import-qa")));
    }

    @Test
    void ssoNeedsALicence() throws Exception {
        // A real session exists on the Crowd side, so the 403s come from the missing licence, not
        // from a bad token.
        String token = crowd.createSession("carol");
        assertEquals(403, call("POST", "/ui/crowd/sso/login", "{\"ssoToken\":\"" + token + "\"}").status());
        assertEquals(403, call("POST", "/ui/crowd/sso/logout", "{\"ssoToken\":\"" + token + "\"}").status());
    }
}
