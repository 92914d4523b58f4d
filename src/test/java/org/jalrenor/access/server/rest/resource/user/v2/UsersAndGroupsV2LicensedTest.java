/*
 * Drives the licensed /v2/users and /v2/groups endpoints over HTTP with the inherited call helper,
 * signed in as the built-in admin account. Fixtures come from createV2User and createV2Group,
 * which delete any earlier copy before posting, so a test can be rerun against a server that kept
 * data from a former run. Each test checks the status code and JSON fields of a write, then reads
 * the entity back with GET to show the change was stored. Users and groups are linked both ways,
 * so a change made on one side is checked from the other. One test starts an in-memory LDAP
 * directory to check the external status of users in the LDAP realm.
 */
package org.jalrenor.access.server.rest.resource.user.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.LicensedServerTestBase;
import org.jalrenor.access.server.service.user.UserSpec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The /v2/users and /v2/groups jobs behind the licence check, with a licence that enables the
 * public APIs, which no run of the server can have.
 */
class UsersAndGroupsV2LicensedTest extends LicensedServerTestBase {

    /**
     * Admin credentials as returned by bearer, passed as the last argument of call; replaced
     * before each test.
     */
    private String[] admin;

    @BeforeEach
    void admin() throws Exception {
        // Runs before every test, so each test gets its own token from tokenOf instead of sharing
        // one across the class.
        admin = bearer(tokenOf("admin", "password", "{}"));
    }

    private Answer createV2User(String username, String extra) throws Exception {
        call("DELETE", "/v2/users/" + username, null, admin);
        return call("POST", "/v2/users", "{\"username\":\"" + username + "\",\"email\":\"" + username + "@v2.io\",\"password\":\"V2-pass1\"" + extra + "}", admin);
    }

    /**
     * Same delete-then-create pattern for groups; "v2-g1" with extra "" posts {"name":"v2-g1"},
     * and a non-empty extra again needs a leading comma.
     */
    private Answer createV2Group(String name, String extra) throws Exception {
        call("DELETE", "/v2/groups/" + name, null, admin);
        return call("POST", "/v2/groups", "{\"name\":\"" + name + "\"" + extra + "}", admin);
    }

    /**
     * Reads one text field from each element of a JSON array, keeping order, so a page can be
     * compared with List.of; an element lacking the field makes get return null and the test fails
     * with a NullPointerException.
     */
    private static List<String> names(JsonNode records, String field) {
        List<String> names = new ArrayList<>();
        records.forEach(record -> names.add(record.get(field).asText()));
        return names;
    }

    @Test
    void createsReadsEditsAndDeletesAUser() throws Exception {
        // The group must exist first, as a user naming an unknown group is refused with 400.
        createV2Group("v2-readers", "");
        Answer created = createV2User("v2-ann", ",\"groups\":[\"v2-readers\"],\"profile_updatable\":true,\"policy_manager\":true,"
                + "\"resources_manager\":true,\"manage_webhook\":true");
        // The body is the assertion message, so a failed create shows the server's reason.
        assertEquals(201, created.status(), created.body());
        JsonNode ann = created.json();
        // Neither realm nor status was sent; a new user gets the internal realm and ENABLED.
        assertEquals("internal", ann.get("realm").asText());
        assertEquals("ENABLED", ann.get("status").asText());
        // policy_viewer was not sent either; it comes back true along with policy_manager.
        assertTrue(ann.get("policy_viewer").asBoolean());
        assertTrue(ann.get("resources_manager").asBoolean());
        assertFalse(ann.get("platform_auditor").asBoolean());
        // No credentials are passed: the password given at creation is accepted by the v1 login.
        assertEquals(200, call("POST", "/v1/auth/authenticate", "{\"username\":\"v2-ann\",\"password\":\"V2-pass1\"}").status());

        JsonNode read = call("GET", "/v2/users/v2-ann", null, admin).json();
        // Compared as JSON text, so both the content and the order of the array matter.
        assertEquals("[\"v2-readers\"]", read.get("groups").toString());
        assertTrue(read.get("manage_webhook").asBoolean());
        assertTrue(read.get("resources_manager").asBoolean());
        assertTrue(read.get("profile_updatable").asBoolean());
        // Neither admin nor in a group with admin rights, so effective_admin is false.
        assertFalse(read.get("effective_admin").asBoolean());

        // A partial update: only the fields sent here change.
        Answer edited = call("PATCH", "/v2/users/v2-ann", "{\"email\":\"ann@v2.io\",\"admin\":true,\"resources_manager\":false,\"platform_auditor\":true}", admin);
        assertEquals(200, edited.status(), edited.body());
        read = call("GET", "/v2/users/v2-ann", null, admin).json();
        assertEquals("ann@v2.io", read.get("email").asText());
        assertTrue(read.get("admin").asBoolean());
        // effective_admin follows the admin flag just set.
        assertTrue(read.get("effective_admin").asBoolean());
        assertFalse(read.get("resources_manager").asBoolean());
        assertTrue(read.get("platform_auditor").asBoolean());
        // manage_webhook was not in the PATCH and keeps its value from creation.
        assertTrue(read.get("manage_webhook").asBoolean());

        assertEquals(204, call("DELETE", "/v2/users/v2-ann", null, admin).status());
        assertEquals(404, call("GET", "/v2/users/v2-ann", null, admin).status());
        // A second delete gives 404 rather than 204.
        assertEquals(404, call("DELETE", "/v2/users/v2-ann", null, admin).status());
    }

    @Test
    void refusesANewUserThatBreaksARule() throws Exception {
        // No email: refused.
        assertEquals(400, call("POST", "/v2/users", "{\"username\":\"v2-bad\",\"password\":\"V2-pass1\"}", admin).status());
        // No password and no internal_password_disabled: refused.
        assertEquals(400, call("POST", "/v2/users", "{\"username\":\"v2-bad\",\"email\":\"bad@v2.io\"}", admin).status());
        assertEquals(400, createV2User("v2-bad", ",\"groups\":[\"v2-no-such-group\"]").status());
        // The pair platform_auditor plus watch_manager is refused.
        assertEquals(400, createV2User("v2-bad", ",\"platform_auditor\":true,\"watch_manager\":true").status());
        // None of the refused requests left a user behind.
        assertEquals(404, call("GET", "/v2/users/v2-bad", null, admin).status());

        // With internal_password_disabled a user is accepted with no password at all.
        Answer noPassword = call("POST", "/v2/users", "{\"username\":\"v2-sso\",\"email\":\"sso@v2.io\",\"internal_password_disabled\":true}", admin);
        assertEquals(201, noPassword.status(), noPassword.body());
        assertTrue(noPassword.json().get("internal_password_disabled").asBoolean());
        // The same username again gives 409; the existing user is not replaced.
        assertEquals(409, call("POST", "/v2/users", "{\"username\":\"v2-sso\",\"email\":\"sso@v2.io\",\"internal_password_disabled\":true}", admin).status());
        // Cleanup; the status is not checked.
        call("DELETE", "/v2/users/v2-sso", null, admin);
    }

    @Test
    void pagesUsersWithACursorAndFiltersThem() throws Exception {
        // Three users sharing a prefix; b is an admin and c a resources manager, for the filters
        // below.
        createV2User("v2-page-a", "");
        createV2User("v2-page-b", ",\"admin\":true");
        createV2User("v2-page-c", ",\"resources_manager\":true");

        // The username filter ignores case, since upper-case "V2-PAGE" finds the lower-case names;
        // with limit 2 the first page holds a and b in ascending order.
        JsonNode first = call("GET", "/v2/users?username=V2-PAGE&limit=2", null, admin).json();
        assertEquals(List.of("v2-page-a", "v2-page-b"), names(first.get("users"), "username"));
        assertEquals("/access/api/v2/users/v2-page-a", first.get("users").get(0).get("uri").asText());
        // The cursor is the last username on the page, here v2-page-b.
        assertEquals("v2-page-b", first.get("cursor").asText());
        // Passing that cursor resumes after v2-page-b, leaving only v2-page-c.
        JsonNode second = call("GET", "/v2/users?username=v2-page&limit=2&cursor=v2-page-b", null, admin).json();
        assertEquals(List.of("v2-page-c"), names(second.get("users"), "username"));
        // In descending order the cursor works the other way: from v2-page-c it returns the names
        // before it, b then a.
        JsonNode descending = call("GET", "/v2/users?username=v2-page&descendingOrder=true&cursor=v2-page-c", null, admin).json();
        assertEquals(List.of("v2-page-b", "v2-page-a"), names(descending.get("users"), "username"));

        // onlyAdmins keeps only v2-page-b, the user created with admin true.
        assertEquals(List.of("v2-page-b"), names(call("GET", "/v2/users?username=v2-page&onlyAdmins=true", null, admin).json().get("users"), "username"));
        // Every new user is ENABLED, so a DISABLED filter finds none.
        assertEquals(0, call("GET", "/v2/users?username=v2-page&status=DISABLED", null, admin).json().get("users").size());
        // Role filter on one resource; each call appends the role name, with %20 for the space.
        String byRole = "/v2/users?username=v2-page&resourceName=v2-libs&resourceType=repo&role=";
        // Only v2-page-c, created with resources_manager, is returned for this role.
        assertEquals(List.of("v2-page-c"), names(call("GET", byRole + "Project%20Admin", null, admin).json().get("users"), "username"));
        // An unknown role yields an empty list, not an error.
        assertEquals(0, call("GET", byRole + "v2-no-role", null, admin).json().get("users").size());

        // role and resourceName without resourceType are refused.
        assertEquals(400, call("GET", "/v2/users?resourceName=v2-libs&role=Project%20Admin", null, admin).status());
        // The role filter can't be combined with onlyAdmins.
        assertEquals(400, call("GET", byRole + "Project%20Admin&onlyAdmins=true", null, admin).status());
        // A limit of 0 is refused.
        assertEquals(400, call("GET", "/v2/users?limit=0", null, admin).status());
        // %3C and %3E decode to angle brackets, and a username filter holding them is refused.
        assertEquals(400, call("GET", "/v2/users?username=%3Cscript%3E", null, admin).status());
    }

    @Test
    void addsAUserToGroupsAndTakesItOut() throws Exception {
        createV2Group("v2-g1", "");
        createV2Group("v2-g2", "");
        // The user starts in v2-g1 only.
        createV2User("v2-gus", ",\"groups\":[\"v2-g1\"]");

        // Adds and removes in one request; the response already carries the resulting groups.
        Answer changed = call("PATCH", "/v2/users/v2-gus/groups", "{\"add\":[\"v2-g2\"],\"remove\":[\"v2-g1\"]}", admin);
        assertEquals(200, changed.status(), changed.body());
        assertEquals("[\"v2-g2\"]", changed.json().get("groups").toString());
        assertEquals("[\"v2-g2\"]", call("GET", "/v2/users/v2-gus", null, admin).json().get("groups").toString());

        // Naming one group in both add and remove is refused.
        assertEquals(400, call("PATCH", "/v2/users/v2-gus/groups", "{\"add\":[\"v2-g1\"],\"remove\":[\"v2-g1\"]}", admin).status());
        // A body with neither list is refused.
        assertEquals(400, call("PATCH", "/v2/users/v2-gus/groups", "{}", admin).status());
        // An unknown group gives 400, while an unknown user in the path gives 404 on the next
        // line.
        assertEquals(400, call("PATCH", "/v2/users/v2-gus/groups", "{\"add\":[\"v2-no-such-group\"]}", admin).status());
        assertEquals(404, call("PATCH", "/v2/users/v2-nobody/groups", "{\"add\":[\"v2-g1\"]}", admin).status());
    }

    @Test
    void expiresAPasswordUntilTheUserChangesIt() throws Exception {
        createV2User("v2-pat", "");
        // The user's own token is taken while the password is still valid; it sets the new
        // password below.
        String[] pat = bearer(tokenOf("v2-pat", "V2-pass1", "{}"));
        assertEquals(204, call("POST", "/v2/users/v2-pat/password/expire", null, admin).status());
        assertTrue(call("GET", "/v2/users/v2-pat", null, admin).json().get("password_expired").asBoolean());

        // A service admin token is refused with 403 on this path; the user's own token succeeds
        // below.
        assertEquals(403, call("PUT", "/v2/users/v2-pat/password", "{\"password\":\"V2-new1\"}", bearer(serviceAdminToken("router@v2pwd"))).status());
        // An empty password is refused.
        assertEquals(400, call("PUT", "/v2/users/v2-pat/password", "{\"password\":\"\"}", pat).status());
        assertEquals(204, call("PUT", "/v2/users/v2-pat/password", "{\"password\":\"V2-new1\"}", pat).status());
        // Setting a new password clears password_expired.
        assertFalse(call("GET", "/v2/users/v2-pat", null, admin).json().get("password_expired").asBoolean());
        assertEquals(200, call("POST", "/v1/auth/authenticate", "{\"username\":\"v2-pat\",\"password\":\"V2-new1\"}").status());
        assertEquals(404, call("POST", "/v2/users/v2-nobody/password/expire", null, admin).status());
    }

    @Test
    void tellsWhetherTheRealmStillKnowsTheUser() throws Exception {
        createV2User("v2-inside", "");
        // A user of the internal realm is reported active.
        assertEquals("active", call("GET", "/v2/users/v2-inside/external_status", null, admin).json().get("external_status").asText());
        assertEquals(404, call("GET", "/v2/users/v2-nobody/external_status", null, admin).status());

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=test,dc=org");
        // Port 0 lets the system pick a free port on the loopback address; the bound port is read
        // with getListenPort below.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("test", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        // true clears the directory before loading the LDIF file from the test resources.
        directory.importFromLDIF(true, Path.of(getClass().getResource("/ldap/directory.ldif").toURI()).toFile());
        directory.startListening();
        try {
            // Registers an LDAP setting whose URL carries the port the directory actually bound.
            Answer setting = call("POST", "/v1/ldap/settings", "{\"key\":\"v2-corp\",\"enabled\":true,\"ldap_url\":\"ldap://127.0.0.1:"
                    + directory.getListenPort() + "/dc=test,dc=org\",\"user_dn_pattern\":\"uid={0},ou=people\"}", admin);
            assertEquals(201, setting.status(), setting.body());
            for (String username : List.of("lena", "v2-gone")) {
                // LDAP-realm users are made straight through usersService, skipping the REST
                // endpoints; an earlier copy is deleted first so create starts from no user of
                // that name.
                usersService.findOptionalUser(username).ifPresent(user -> usersService.deleteAnonymous(username));
                usersService.createAnonymous(UserSpec.builder().username(username).realm(Realm.LDAP).build(), false);
            }
            // lena is found in the directory and reads active; v2-gone is not, and reads inactive.
            assertEquals("active", call("GET", "/v2/users/lena/external_status", null, admin).json().get("external_status").asText());
            assertEquals("inactive", call("GET", "/v2/users/v2-gone/external_status", null, admin).json().get("external_status").asText());
        } finally {
            call("DELETE", "/v1/ldap/settings/v2-corp", null, admin);
            usersService.findOptionalUser("lena").ifPresent(user -> usersService.deleteAnonymous("lena"));
            directory.shutDown(true);
        }
    }

    @Test
    void createsReadsUpdatesAndDeletesAGroup() throws Exception {
        // The member must exist before the group lists it.
        createV2User("v2-member", "");
        Answer created = createV2Group("v2-admins", ",\"description\":\"the admins\",\"admin_privileges\":true,\"policy_manager\":true,"
                + "\"manage_resources\":true,\"manage_webhook\":true,\"members\":[\"v2-member\"]");
        assertEquals(201, created.status(), created.body());
        // As with users, policy_viewer comes back true with policy_manager.
        assertTrue(created.json().get("policy_viewer").asBoolean());
        // Posted directly, not through createV2Group, so the existing group is not deleted first
        // and the duplicate gets 409.
        assertEquals(409, call("POST", "/v2/groups", "{\"name\":\"v2-admins\"}", admin).status());

        JsonNode read = call("GET", "/v2/groups/v2-admins", null, admin).json();
        assertEquals("[\"v2-member\"]", read.get("members").toString());
        // Lower-cased before comparing, so the case of the realm value is left open.
        assertEquals("internal", read.get("realm").asText().toLowerCase());
        assertTrue(read.get("admin_privileges").asBoolean());
        assertTrue(read.get("manage_resources").asBoolean());
        assertTrue(read.get("manage_webhook").asBoolean());
        // The member becomes effective admin through the group's admin_privileges, without an
        // admin flag of its own.
        assertTrue(call("GET", "/v2/users/v2-member", null, admin).json().get("effective_admin").asBoolean());
        // A PATCH that only restates the description leaves manage_webhook true, and the response
        // holds the whole group.
        assertTrue(call("PATCH", "/v2/groups/v2-admins", "{\"description\":\"the admins\"}", admin).json().get("manage_webhook").asBoolean());

        Answer updated = call("PATCH", "/v2/groups/v2-admins", "{\"description\":\"former admins\",\"admin_privileges\":false,"
                + "\"manage_resources\":false,\"manage_webhook\":false}", admin);
        assertEquals(200, updated.status(), updated.body());
        read = call("GET", "/v2/groups/v2-admins", null, admin).json();
        assertEquals("former admins", read.get("description").asText());
        assertFalse(read.get("admin_privileges").asBoolean());
        // policy_manager was not in the update, and policy_viewer stays true.
        assertTrue(read.get("policy_viewer").asBoolean());
        assertFalse(read.get("manage_resources").asBoolean());
        assertFalse(read.get("manage_webhook").asBoolean());
        // A 1025-character description is refused.
        assertEquals(400, call("PATCH", "/v2/groups/v2-admins", "{\"description\":\"" + "d".repeat(1025) + "\"}", admin).status());

        assertEquals(204, call("DELETE", "/v2/groups/v2-admins", null, admin).status());
        assertEquals(404, call("GET", "/v2/groups/v2-admins", null, admin).status());
        // Deleting the group also drops it from its member's groups.
        assertEquals("[]", call("GET", "/v2/users/v2-member", null, admin).json().get("groups").toString());
        // A name with HTML tags is refused.
        assertEquals(400, call("POST", "/v2/groups", "{\"name\":\"<b>v2</b>\"}", admin).status());
    }

    @Test
    void pagesGroupsWithACursorAndFiltersThemByRole() throws Exception {
        createV2Group("v2-team-a", "");
        // Only v2-team-b gets manage_resources, for the role filter below.
        createV2Group("v2-team-b", ",\"manage_resources\":true");
        createV2Group("v2-team-c", "");

        JsonNode first = call("GET", "/v2/groups?groupName=v2-team&limit=2", null, admin).json();
        // Group records name the field group_name, unlike username for users.
        assertEquals(List.of("v2-team-a", "v2-team-b"), names(first.get("groups"), "group_name"));
        assertEquals("/access/api/v2/groups/v2-team-a", first.get("groups").get(0).get("uri").asText());
        assertEquals("v2-team-b", first.get("cursor").asText());
        JsonNode last = call("GET", "/v2/groups?groupName=v2-team&limit=2&cursor=v2-team-b", null, admin).json();
        assertEquals(List.of("v2-team-c"), names(last.get("groups"), "group_name"));
        // The last page carries no cursor field at all, which marks the end.
        assertFalse(last.has("cursor"));
        // Without a limit, descending order returns all three in reverse.
        assertEquals(List.of("v2-team-c", "v2-team-b", "v2-team-a"),
                names(call("GET", "/v2/groups?groupName=v2-team&descendingOrder=true", null, admin).json().get("groups"), "group_name"));

        String byRole = "/v2/groups?groupName=v2-team&resourceName=v2-libs&resourceType=repo&role=";
        // Only v2-team-b, made with manage_resources, has this role.
        assertEquals(List.of("v2-team-b"), names(call("GET", byRole + "Project%20Admin", null, admin).json().get("groups"), "group_name"));
        assertEquals(0, call("GET", byRole + "v2-no-role", null, admin).json().get("groups").size());
        // role alone, without resourceName and resourceType, is refused.
        assertEquals(400, call("GET", "/v2/groups?role=Project%20Admin", null, admin).status());
        // A negative limit is refused.
        assertEquals(400, call("GET", "/v2/groups?limit=-1", null, admin).status());
    }

    @Test
    void addsMembersToAGroupAndTakesThemOut() throws Exception {
        createV2User("v2-mia", "");
        createV2User("v2-max", "");
        // The group starts with v2-mia only.
        createV2Group("v2-crew", ",\"members\":[\"v2-mia\"]");

        // Swaps the members in one request.
        Answer changed = call("PATCH", "/v2/groups/v2-crew/members", "{\"add\":[\"v2-max\"],\"remove\":[\"v2-mia\"]}", admin);
        assertEquals(200, changed.status(), changed.body());
        assertEquals("[\"v2-max\"]", changed.json().get("members").toString());
        // A membership change made on the group shows up in each user's groups.
        assertEquals("[\"v2-crew\"]", call("GET", "/v2/users/v2-max", null, admin).json().get("groups").toString());
        assertEquals("[]", call("GET", "/v2/users/v2-mia", null, admin).json().get("groups").toString());

        // The same user in both add and remove is refused.
        assertEquals(400, call("PATCH", "/v2/groups/v2-crew/members", "{\"add\":[\"v2-max\"],\"remove\":[\"v2-max\"]}", admin).status());
        // An empty add list with no remove is refused.
        assertEquals(400, call("PATCH", "/v2/groups/v2-crew/members", "{\"add\":[]}", admin).status());
        // An unknown user to add gives 404 here, whereas an unknown group in a user's group PATCH
        // gave 400.
        assertEquals(404, call("PATCH", "/v2/groups/v2-crew/members", "{\"add\":[\"v2-nobody\"]}", admin).status());
        assertEquals(404, call("PATCH", "/v2/groups/v2-no-crew/members", "{\"add\":[\"v2-max\"]}", admin).status());
    }
}
