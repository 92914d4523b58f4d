/*
 * Checks Vault configuration management when the server holds a licence, against a local Vault
 * server that knows one token and one AppRole. Configurations are saved by key, listed with their
 * secrets encrypted, deleted, and connection-tested with given or stored credentials. Connection
 * tests map bad credentials and unreachable hosts to 400 and an unexpected answer to 500.
 */
package org.jalrenor.access.server.rest.resource.secrets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.server.LicensedServerTestBase;
import org.jalrenor.stubs.vault.VaultServerStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Vault configurations with an Enterprise licence (and no answer from the entitlement server),
 * which no run of the server can have, tested against a Vault stand-in.
 */
class VaultLicensedTest extends LicensedServerTestBase {

    /**
     * One Vault server for the whole class, with fixed credentials that the tests send.
     */
    private static VaultServerStandIn vault;

    private String[] admin;

    @BeforeAll
    static void startVault() throws Exception {
        vault = new VaultServerStandIn(0);
        // Registers the token and the AppRole role id and secret id that the successful tests use.
        vault.addToken("vault-token", "vault");
        vault.addAppRole("vault-role", "vault-secret-id");
        vault.start();
    }

    @AfterAll
    static void stopVault() {
        vault.stop();
    }

    @BeforeEach
    void admin() throws Exception {
        admin = bearer(tokenOf("admin", "password", "{}"));
    }

    /**
     * Posts a configuration to the connection-test endpoint and returns only the HTTP status.
     */
    private int test(String config) throws Exception {
        return call("POST", "/v1/vault/configs/test", config, admin).status();
    }

    @Test
    void savesReadsAndDeletesConfigurations() throws Exception {
        // The body's key "other" is ignored in favour of the path key, and the URL is sent with a
        // trailing slash.
        Answer saved = call("PUT", "/v1/vault/configs/vault-main", "{\"key\":\"other\",\"url\":\"" + vault.getUrl() + "/\",\"auth_method\":\"APP_ROLE\","
                + "\"role_id\":\"vault-role\",\"secret_id\":\"vault-secret-id\"}", admin);
        assertEquals(200, saved.status(), saved.body());
        assertEquals("vault-main", saved.json().get("key").asText());
        // The secret id is answered encrypted, with an ENC: prefix, not as sent.
        assertTrue(saved.json().get("secret_id").asText().startsWith("ENC:"));

        JsonNode configs = call("GET", "/v1/vault/configs", null, admin).json();
        assertEquals(1, configs.size());
        // The stored URL has lost the trailing slash it was sent with.
        assertEquals(vault.getUrl(), configs.get(0).get("url").asText());
        // TOKEN authentication without a token is refused.
        assertEquals(400, call("PUT", "/v1/vault/configs/vault-bad", "{\"url\":\"" + vault.getUrl() + "\",\"auth_method\":\"TOKEN\"}", admin).status());

        assertEquals(204, call("DELETE", "/v1/vault/configs/vault-main", null, admin).status());
        assertEquals(0, call("GET", "/v1/vault/configs", null, admin).json().size());
    }

    @Test
    void testsTheConnectionAgainstTheVaultServer() throws Exception {
        assertEquals(204, test("{\"url\":\"" + vault.getUrl() + "\",\"auth_method\":\"TOKEN\",\"token\":\"vault-token\"}"));
        assertEquals(204, test("{\"url\":\"" + vault.getUrl() + "\",\"auth_method\":\"APP_ROLE\",\"role_id\":\"vault-role\",\"secret_id\":\"vault-secret-id\"}"));
        // Wrong credentials and an unreachable host both give 400, while a reachable server at a
        // wrong path gives 500.
        assertEquals(400, test("{\"url\":\"" + vault.getUrl() + "\",\"auth_method\":\"APP_ROLE\",\"role_id\":\"vault-role\",\"secret_id\":\"wrong\"}"));
        assertEquals(400, test("{\"url\":\"" + vault.getUrl() + "\",\"auth_method\":\"TOKEN\",\"token\":\"wrong\"}"));
        assertEquals(400, test("{\"url\":\"http://127.0.0.1:1\",\"auth_method\":\"TOKEN\",\"token\":\"vault-token\"}"));
        assertEquals(500, test("{\"url\":\"" + vault.getUrl() + "/elsewhere\",\"auth_method\":\"TOKEN\",\"token\":\"vault-token\"}"));
    }

    @Test
    void testsAStoredConfigurationWithItsStoredSecret() throws Exception {
        // The status is not checked; the finally deletes the configuration, so the list stays
        // empty for other tests such as the one counting exactly one configuration.
        call("PUT", "/v1/vault/configs/vault-kept", "{\"url\":\"" + vault.getUrl() + "\",\"auth_method\":\"TOKEN\",\"token\":\"vault-token\"}", admin);
        try {
            JsonNode stored = call("GET", "/v1/vault/configs", null, admin).json().get(0);
            // The listed token does not contain the plain secret.
            assertFalse(stored.get("token").asText().contains("vault-token"));
            // The configuration as read back, with its encrypted token, still connects, and so
            // does a body naming only the stored key with no token.
            assertEquals(204, test(stored.toString()));
            assertEquals(204, test("{\"key\":\"vault-kept\",\"url\":\"" + vault.getUrl() + "\",\"auth_method\":\"TOKEN\"}"));
        } finally {
            call("DELETE", "/v1/vault/configs/vault-kept", null, admin);
        }
    }
}
