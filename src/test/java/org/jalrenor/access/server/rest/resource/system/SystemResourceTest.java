/*
 * Tests the /v1/system endpoints, reading results both over REST and directly from services, files
 * under HOME and one private field. Health checks use a raw HttpClient where response headers
 * matter. The readiness test flips the bootstrap's ready flag through reflection and restores it
 * in finally. Backup, LDAP secret and support bundle tests each set up their own data and, where
 * needed, remove it again.
 */
package org.jalrenor.access.server.rest.resource.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Set;

import org.jalrenor.access.server.AccessServerBootstrap;
import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.model.authentication.LdapSearchPattern;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.auth.ldap.LdapSettingService;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * /v1/system: health and identity, export and import, encryption of the stored secrets, support
 * bundles.
 */
class SystemResourceTest extends AccessServerTestBase {

    /**
     * Used only to set its private ready field from the readiness test.
     */
    @Autowired
    private AccessServerBootstrap bootstrap;
    @Autowired
    private GroupsService groupsService;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private LdapSettingService ldapSettingService;

    @Test
    void answersHealthAndIdentity() throws Exception {
        // The service id is the trimmed content of etc/service_id under the server home, and
        // several endpoints must echo it.
        String serviceId = Files.readString(HOME.resolve("etc/service_id")).trim();
        String service = serviceAdminToken("router@sys1");
        String admin = tokenOf("admin", "password", "{}");

        // A raw request is used so the response headers can be read, which is also why the
        // /access/api prefix is written out in the URL here.
        HttpResponse<String> ping = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + "/access/api/v1/system/ping")).header("Authorization", "Bearer " + admin).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, ping.statusCode());
        assertEquals("OK", ping.body());
        assertEquals(serviceId, ping.headers().firstValue("X-JFrog-Service-Id").orElseThrow());
        assertTrue(ping.headers().firstValue("X-JFrog-Node-Id").isPresent());
        // Without authentication, ping still answers but omits the service id header.
        HttpResponse<String> anonymousPing = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + "/access/api/v1/system/ping")).build(), HttpResponse.BodyHandlers.ofString());
        assertFalse(anonymousPing.headers().firstValue("X-JFrog-Service-Id").isPresent());

        // noCache=true asks readiness not to answer from its cached state, so the result reflects
        // the current server.
        assertEquals("{\"code\":\"OK\"}", call("GET", "/v1/system/readiness?noCache=true", null).body());
        assertEquals("{\"code\":\"OK\"}", call("GET", "/v1/system/liveness", null).body());
        assertEquals(serviceId, call("GET", "/v1/system/service_id", null).body());
        // The connection info URL is localhost:8046 even though the test server listens on its own
        // port.
        assertEquals("localhost:8046", call("GET", "/v1/system/connection_info", null).json().get("url").asText());

        // The server name needs the service admin token; the plain admin token gets 403.
        assertEquals(403, call("GET", "/v1/system/server_name", null, bearer(admin)).status());
        assertFalse(call("GET", "/v1/system/server_name", null, bearer(service)).body().isBlank());
        JsonNode info = call("GET", "/v1/system/service", null, bearer(service)).json();
        assertEquals(serviceId, info.get("service_id").asText());
        assertEquals("access", info.get("service_type").asText());
        assertTrue(info.get("base_url").asText().startsWith("http://localhost:" + port));

        // Version needs some authentication (401 without it), but any valid token is enough.
        assertEquals(401, call("GET", "/v1/system/version", null).status());
        assertNotNull(call("GET", "/v1/system/version", null, bearer(admin)).json().get("name").asText());
        assertTrue(call("GET", "/v1/system/feature_flags", null, bearer(admin)).json().get("feature_flags").isArray());
    }

    @Test
    void pingAnswers503UntilTheServerIsReady() throws Exception {
        // With ready false, both ping and readiness answer 503; restoring the flag in finally
        // matters because the field is shared by every later test.
        ReflectionTestUtils.setField(bootstrap, "ready", false);
        try {
            Answer ping = call("GET", "/v1/system/ping", null);
            assertEquals(503, ping.status());
            assertEquals(503, call("GET", "/v1/system/readiness?noCache=true", null).status());
        } finally {
            ReflectionTestUtils.setField(bootstrap, "ready", true);
        }
        assertEquals(200, call("GET", "/v1/system/ping", null).status());
        assertEquals(200, call("GET", "/v1/system/readiness?noCache=true", null).status());
    }

    /**
     * Exports the server, changes it, imports the export back, and checks that the import rolled
     * back every change: the deleted user returns, the user added later is gone, and the deleted
     * project returns with its admin member.
     */
    @Test
    void importRestoresTheExportedServer() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        createUser("backup-kept", "Kept-pass1");
        groupsService.createGroupWithUsers(GroupSpec.builder().name("backup-group").build(), Set.of("backup-kept"));
        projectService.createProject(ProjectEntity.builder().projectKey("backupkey").name("Backup project").build());
        projectService.addMember("backupkey", "backup-kept", false, ProjectService.PROJECT_ADMIN_ROLE);

        Answer exported = call("POST", "/v1/system/backup/export", null, bearer(admin));
        assertEquals(202, exported.status(), exported.body());
        // The export is written to backup/access-backup.json under the server home, and the import
        // reads it from there.
        assertTrue(Files.isRegularFile(HOME.resolve("backup/access-backup.json")));

        usersService.deleteAnonymous("backup-kept");
        createUser("backup-later", "Later-pass1");
        projectService.deleteProject("backupkey");

        Answer imported = call("POST", "/v1/system/backup/import", "{\"saas\":false}", bearer(admin));
        assertEquals(200, imported.status(), imported.body());
        assertTrue(usersService.findOptionalUser("backup-kept").isPresent());
        assertTrue(usersService.findByUsername("backup-kept").getGroups().stream().anyMatch(group -> group.getName().equals("backup-group")));
        assertTrue(usersService.findOptionalUser("backup-later").isEmpty());
        assertTrue(projectService.isUserProjectAdmin("backupkey", "backup-kept"));
        // The restored user can still get a token with its original password, so the stored
        // password survived the round trip.
        assertEquals(200, call("POST", "/v1/tokens", "{}", basic("backup-kept", "Kept-pass1")).status());

        createUser("backup-user", "User-pass1");
        String user = tokenOf("backup-user", "User-pass1", "{}");
        // A plain user is refused both export and import.
        assertEquals(403, call("POST", "/v1/system/backup/export", null, bearer(user)).status());
        assertEquals(403, call("POST", "/v1/system/backup/import", "{}", bearer(user)).status());
    }

    @Test
    void decryptsAndEncryptsTheStoredSecrets() throws Exception {
        String admin = tokenOf("admin", "password", "{}");
        // The setting is created with a plain manager password, and the stored value then starts
        // with ENC:, so the secret is encrypted on save.
        ldapSettingService.create(LdapSetting.builder().key("crypto-ldap").ldapUrl("ldap://localhost:389/dc=example,dc=org")
                .search(LdapSearchPattern.builder().searchFilter("(uid={0})").managerDn("cn=manager").managerPassword("manager-secret").build())
                .build());
        try {
            assertTrue(managerPassword().startsWith("ENC:"));
            // Decrypt rewrites the stored secrets in plain form and encrypt turns them back,
            // checked through the stored value each time.
            Answer decrypted = call("POST", "/v1/system/security/decrypt", null, bearer(admin));
            assertEquals(200, decrypted.status(), decrypted.body());
            assertEquals("manager-secret", managerPassword());
            assertEquals(200, call("POST", "/v1/system/security/encrypt", null, bearer(admin)).status());
            assertTrue(managerPassword().startsWith("ENC:"));

            createUser("crypto-user", "Crypto-pass1");
            assertEquals(403, call("POST", "/v1/system/security/decrypt", null, bearer(tokenOf("crypto-user", "Crypto-pass1", "{}"))).status());
        } finally {
            // Deleting in finally keeps the LDAP setting from leaking into other tests.
            ldapSettingService.delete("crypto-ldap");
        }
    }

    /**
     * Reads the stored manager password of the test setting; orElseThrow fails the test if the
     * setting is missing.
     */
    private String managerPassword() {
        return ldapSettingService.get("crypto-ldap").orElseThrow().getSearch().getManagerPassword();
    }

    @Test
    void supportBundleHoldsConfigurationLogsAndVersions() throws Exception {
        String service = serviceAdminToken("router@sys2");
        // The node id is taken from the X-Artifactory-Node-Id request header and echoed as node_id
        // in the bundle.
        Answer bundle = call("POST", "/v1/system/support/bundle", "{\"id\":\"bundle-1\"}", "Authorization", "Bearer " + service,
                "X-Artifactory-Node-Id", "node-a");
        assertEquals(201, bundle.status(), bundle.body());
        JsonNode content = bundle.json();
        assertEquals("bundle-1", content.get("id").asText());
        assertEquals("node-a", content.get("node_id").asText());
        assertTrue(content.get("configuration").has("security"));
        assertTrue(content.get("versions").has("java"));
        assertTrue(content.get("logs").isArray());
        // The bundle is returned in the response body, and nothing is left under support/<id> in
        // the home.
        assertFalse(Files.exists(HOME.resolve("support/bundle-1")));

        // Without an id, one is generated in the form of eight digits, six digits and three digits
        // joined by dashes.
        assertTrue(call("POST", "/v1/system/support/bundle", "{}", bearer(service)).json().get("id").asText().matches("\\d{8}-\\d{6}-\\d{3}"));
        // An id holding a parent-directory path is rejected with 400.
        assertEquals(400, call("POST", "/v1/system/support/bundle", "{\"id\":\"../escape\"}", bearer(service)).status());
        assertEquals(403, call("POST", "/v1/system/support/bundle", "{}", bearer(tokenOf("admin", "password", "{}"))).status());
    }
}
