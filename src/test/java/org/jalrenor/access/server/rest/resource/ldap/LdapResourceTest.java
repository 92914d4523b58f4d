/*
 * Exercises LDAP connection settings, LDAP group settings, group search, import and refresh, and
 * LDAP login against an UnboundID in-memory directory. The directory is loaded once per class from
 * an LDIF resource and listens on a loopback port picked at start. Its URL is written into every
 * setting body, so startDirectory must run before any body is built. Each test gets a fresh admin
 * token. After each test the settings, the group setting and any users created by login are
 * removed, so tests do not see one another's state. Results are checked through HTTP answers and
 * through injected services.
 */
package org.jalrenor.access.server.rest.resource.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.auth.ldap.LdapSettingService;
import org.jalrenor.access.server.service.group.GroupsService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The LDAP settings, group settings and login against an in-memory directory (ldap/directory.ldif).
 */
class LdapResourceTest extends AccessServerTestBase {

    /**
     * Extra bind DN registered on the directory with "manager-pass"; settings that send a
     * different manager password cannot bind as it.
     */
    private static final String MANAGER = "cn=manager,dc=test,dc=org";
    /**
     * Group setting reused by several tests; it names the "corp" LDAP setting in enabled_ldap, and
     * every test that posts it creates "corp" first. It reads groupOfUniqueNames entries under
     * ou=groups, with members in uniqueMember.
     */
    private static final String GROUPS = "{\"name\":\"corp-groups\",\"enabled_ldap\":\"corp\",\"group_base_dn\":\"ou=groups\",\"group_name_attribute\":\"cn\","
            + "\"group_member_attribute\":\"uniqueMember\",\"sub_tree\":true,\"filter\":\"(objectClass=groupOfUniqueNames)\","
            + "\"description_attribute\":\"description\",\"strategy\":\"STATIC\"}";
    /**
     * Names two directory groups to import and embeds GROUPS as the group setting to read them
     * through.
     */
    private static final String IMPORT = "{\"import_groups\":[{\"group_name\":\"ldap-devs\",\"description\":\"Developers\"},"
            + "{\"group_name\":\"ldap-ops\",\"description\":\"Operators\"}],\"ldap_group_settings\":" + GROUPS + "}";

    /**
     * Shared by all tests in the class; url is filled in only after the listener has started.
     */
    private static InMemoryDirectoryServer directory;
    private static String url;

    @Autowired
    private LdapSettingService ldapSettingService;
    @Autowired
    private GroupsService groupsService;

    private String admin;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=test,dc=org");
        config.addAdditionalBindCredentials(MANAGER, "manager-pass");
        // Port 0 lets the listener take any free port; the real port is read back with
        // getListenPort once listening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("test", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        // The true flag clears any existing entries before the LDIF is loaded.
        directory.importFromLDIF(true, Path.of(LdapResourceTest.class.getResource("/ldap/directory.ldif").toURI()).toFile());
        directory.startListening();
        url = "ldap://127.0.0.1:" + directory.getListenPort() + "/dc=test,dc=org";
    }

    @AfterAll
    static void stopDirectory() {
        // The true flag also closes any client connections still open.
        directory.shutDown(true);
    }

    @BeforeEach
    void adminToken() throws Exception {
        admin = tokenOf("admin", "password", "{}");
    }

    @AfterEach
    void removeSettingsAndUsers() throws Exception {
        // Answers are ignored, so a key that a test never created does not fail the cleanup.
        for (String path : List.of("/v1/ldap/settings/corp", "/v1/ldap/settings/ui-one", "/v1/ldap/settings/ui-two", "/v1/ldap/groups/corp-groups")) {
            call("DELETE", path, null, bearer(admin));
        }
        for (String username : List.of("lena", "otto")) {
            // Only login tests create these users, so each is deleted only if present.
            usersService.findOptionalUser(username).ifPresent(user -> usersService.deleteAnonymous(username));
        }
    }

    @Test
    void managesAndTestsSettings() throws Exception {
        Answer created = createSetting("corp", "manager-pass", true);
        assertEquals(201, created.status(), created.body());
        // The answer masks the manager password with a fixed run of asterisks, while the stored
        // value starts with "ENC:", so it is kept encrypted; a second create with the same key
        // gives 409.
        assertEquals("********************", created.json().get("search").get("manager_password").asText());
        assertTrue(ldapSettingService.get("corp").orElseThrow().getSearch().getManagerPassword().startsWith("ENC:"));
        assertEquals(409, createSetting("corp", "manager-pass", true).status());

        assertEquals(url, call("GET", "/v1/ldap/settings/corp", null, bearer(admin)).json().get("ldap_url").asText());
        assertTrue(call("GET", "/v1/ldap/settings", null, bearer(admin)).body().contains("\"key\":\"corp\""));
        // PUT takes the key from the body; auto_create_user coming back false shows the stored
        // setting was replaced.
        Answer replaced = call("PUT", "/v1/ldap/settings", setting("corp", "manager-pass", false), bearer(admin));
        assertEquals(false, replaced.json().get("auto_create_user").asBoolean());
        // With the correct manager password the connection test answers 204; a wrong password
        // gives 400, as the next test shows.
        assertEquals(204, call("POST", "/v1/ldap/settings/test", setting("corp", "manager-pass", true), bearer(admin)).status());

        assertEquals(204, call("DELETE", "/v1/ldap/settings/corp", null, bearer(admin)).status());
        assertEquals(404, call("GET", "/v1/ldap/settings/corp", null, bearer(admin)).status());
    }

    @Test
    void uiSettingsAreReorderedAndTestedWithATestUser() throws Exception {
        // The /ui routes take a service-admin token and camelCase fields, unlike the snake_case
        // /v1 routes, and show the manager password encrypted rather than masked.
        String service = serviceAdminToken("router@ldap");
        for (String key : List.of("ui-one", "ui-two")) {
            Answer created = call("POST", "/ui/ldap/settings", "{\"key\":\"" + key + "\",\"ldapUrl\":\"" + url + "\",\"userDnPattern\":\"uid={0},ou=people\","
                    + "\"search\":{\"managerDn\":\"" + MANAGER + "\",\"managerPassword\":\"manager-pass\"}}", bearer(service));
            assertTrue(created.json().get("search").get("managerPassword").asText().startsWith("ENC:"), created.body());
        }
        // Headers go as name/value pairs so the array body is sent as JSON; the listing then
        // follows the order given in the body.
        assertEquals(204, call("POST", "/ui/ldap/settings/reorder", "[\"ui-two\",\"ui-one\"]", "Authorization", "Bearer " + service, "Content-Type", "application/json").status());
        JsonNode listed = call("GET", "/ui/ldap/settings", null, bearer(service)).json();
        assertEquals("ui-two", listed.get(0).get("key").asText());
        assertEquals("ui-one", listed.get(1).get("key").asText());

        // The test request carries a directory user's credentials along with the connection data,
        // and answers 204 when that user can bind.
        assertEquals(204, call("POST", "/ui/ldap/settings/test", "{\"key\":\"ui-one\",\"ldapUrl\":\"" + url + "\",\"userDnPattern\":\"uid={0},ou=people\","
                + "\"testUsername\":\"lena\",\"testPassword\":\"lena-pass\"}", bearer(service)).status());
    }

    @Test
    void testConnectionWithAWrongManagerPasswordIsRefused() throws Exception {
        // The manager bind fails, and the 400 answer carries the reason in its body.
        Answer tested = call("POST", "/v1/ldap/settings/test", setting("corp", "wrong-pass", true), bearer(admin));
        assertEquals(400, tested.status());
        assertTrue(tested.body().contains("LDAP authentication failed"), tested.body());
    }

    @Test
    void managesGroupSettingsAndStrategies() throws Exception {
        createSetting("corp", "manager-pass", true);
        assertEquals(201, call("POST", "/v1/ldap/groups", GROUPS, bearer(admin)).status());
        assertEquals("corp", call("GET", "/v1/ldap/groups/corp-groups", null, bearer(admin)).json().get("enabled_ldap").asText());
        // PUT matches the group setting by name; only sub_tree is flipped, by text replacement on
        // GROUPS.
        assertEquals(200, call("PUT", "/v1/ldap/groups", GROUPS.replace("\"sub_tree\":true", "\"sub_tree\":false"), bearer(admin)).status());
        assertEquals(false, call("GET", "/v1/ldap/groups", null, bearer(admin)).json().get(0).get("sub_tree").asBoolean());

        // The dynamic strategy reports memberOf as its group key member; an unknown strategy name
        // answers 400 on the /ui route.
        JsonNode strategy = call("GET", "/v1/ldap/groups/strategy?strategy=dynamic", null, bearer(admin)).json();
        assertEquals("memberOf", strategy.get("groupKeyMember").asText());
        assertEquals(400, call("GET", "/ui/ldap/groups/strategy?strategy=flat", null, bearer(serviceAdminToken("router@ldap"))).status());

        assertEquals(204, call("DELETE", "/v1/ldap/groups/corp-groups", null, bearer(admin)).status());
        assertEquals(404, call("GET", "/v1/ldap/groups/corp-groups", null, bearer(admin)).status());
    }

    @Test
    void searchesTheGroupsOfAUser() throws Exception {
        createSetting("corp", "manager-pass", true);
        // With a username only that user's groups come back, each with name and full DN; without
        // one, both groups under the base are listed; for an unknown user the body is an empty
        // JSON array.
        JsonNode found = call("POST", "/v1/ldap/groups/search?username=otto", GROUPS, bearer(admin)).json();
        assertEquals(1, found.size(), found.toString());
        assertEquals("ldap-ops", found.get(0).get("group_name").asText());
        assertEquals("cn=ldap-ops,ou=groups,dc=test,dc=org", found.get(0).get("group_dn").asText());
        assertEquals(2, call("POST", "/v1/ldap/groups/search", GROUPS, bearer(admin)).json().size());

        assertEquals("[]", call("POST", "/v1/ldap/groups/search?username=nobody", GROUPS, bearer(admin)).body());
    }

    @Test
    void importsTwoGroupsAndRefreshesThem() throws Exception {
        createSetting("corp", "manager-pass", true);
        call("POST", "/v1/ldap/groups", GROUPS, bearer(admin));
        // Import creates both groups locally in the LDAP realm.
        assertEquals(204, call("POST", "/v1/ldap/groups/import", IMPORT, bearer(admin)).status());
        List<Group> imported = groupsService.findByNames(List.of("ldap-devs", "ldap-ops"), false);
        assertEquals(2, imported.size());
        assertTrue(imported.stream().allMatch(group -> group.getRealm() == Realm.LDAP));

        // The description is changed directly in the shared directory, and the finally block
        // restores it so other tests see the LDIF values.
        directory.modify("cn=ldap-ops,ou=groups,dc=test,dc=org", new Modification(ModificationType.REPLACE, "description", "Runs production"));
        try {
            Answer refreshed = call("POST", "/v1/ldap/groups/corp-groups/refresh", null, bearer(admin));
            // Refresh reports its count as plain text, and the local group then carries the new
            // directory description.
            assertEquals("Successfully imported 1 ldap groups", refreshed.body());
            assertEquals("Runs production", groupsService.findByNames(List.of("ldap-ops"), false).getFirst().getDescription());
        } finally {
            directory.modify("cn=ldap-ops,ou=groups,dc=test,dc=org", new Modification(ModificationType.REPLACE, "description", "Operators"));
        }
    }

    @Test
    void ldapUserIsCreatedOnFirstLoginWithItsGroups() throws Exception {
        createSetting("corp", "manager-pass", true);
        call("POST", "/v1/ldap/groups", GROUPS, bearer(admin));
        call("POST", "/v1/ldap/groups/import", IMPORT, bearer(admin));

        // The first token request creates the user in the LDAP realm, takes the email from the
        // mail attribute and links the user to both imported groups.
        tokenOf("lena", "lena-pass", "{}");
        User lena = usersService.findByUsername("lena");
        assertEquals(Realm.LDAP, lena.getRealm());
        assertEquals("lena@test.org", lena.getEmail());
        assertEquals(Set.of("ldap-devs", "ldap-ops"), lena.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet()));
        assertEquals(200, call("POST", "/v1/auth/authenticate", "{\"username\":\"lena\",\"password\":\"lena-pass\"}").status());
    }

    @Test
    void loginIsRefusedWithAWrongDirectoryPasswordOrWithoutUserCreation() throws Exception {
        createSetting("corp", "manager-pass", true);
        // A wrong directory password gives 401 and creates no user, while /v1/auth/authenticate
        // accepts the right password without a local account.
        assertEquals(401, call("POST", "/v1/tokens", "{}", basic("lena", "not-lena")).status());
        assertTrue(usersService.findOptionalUser("lena").isEmpty());
        assertEquals(200, call("POST", "/v1/auth/authenticate", "{\"username\":\"lena\",\"password\":\"lena-pass\"}").status());
        assertEquals(401, call("POST", "/v1/auth/authenticate", "{\"username\":\"lena\",\"password\":\"not-lena\"}").status());

        // With auto_create_user off, a directory user who has no local account cannot get a token.
        call("PUT", "/v1/ldap/settings", setting("corp", "manager-pass", false), bearer(admin));
        assertEquals(401, call("POST", "/v1/tokens", "{}", basic("otto", "otto-pass")).status());
    }

    @Test
    void ldapUserWithoutEmailAttributeIsCreatedOnLogin() throws Exception {
        // Removing the email fragment leaves a setting with no email attribute; login must still
        // create the user.
        call("POST", "/v1/ldap/settings", setting("corp", "manager-pass", true).replace(",\"email_attribute\":\"mail\"", ""), bearer(admin));
        assertEquals(200, call("POST", "/v1/tokens", "{}", basic("otto", "otto-pass")).status());
        assertEquals(Realm.LDAP, usersService.findByUsername("otto").getRealm());
    }

    /**
     * Needs the admin token set in adminToken.
     */
    private Answer createSetting(String key, String managerPassword, boolean autoCreateUser) throws Exception {
        return call("POST", "/v1/ldap/settings", setting(key, managerPassword, autoCreateUser), bearer(admin));
    }

    /**
     * The search finds people by uid under ou=people, relative to the base in url. email_attribute
     * comes last with its leading comma, so a caller can strip it by exact text.
     */
    private static String setting(String key, String managerPassword, boolean autoCreateUser) {
        return "{\"key\":\"" + key + "\",\"enabled\":true,\"ldap_url\":\"" + url + "\",\"search\":{\"search_filter\":\"(uid={0})\","
                + "\"search_base\":\"ou=people\",\"search_sub_tree\":true,\"manager_dn\":\"" + MANAGER + "\",\"manager_password\":\""
                + managerPassword + "\"},\"auto_create_user\":" + autoCreateUser + ",\"email_attribute\":\"mail\"}";
    }
}
