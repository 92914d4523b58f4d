/*
 * Checks that without a licence the Vault configuration endpoints answer 403 for listing, saving
 * and testing, while deleting still works and answers 404 once the configuration is gone.
 */
package org.jalrenor.access.server.rest.resource.secrets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.secrets.VaultConfigurationWrapper;
import org.jalrenor.access.server.service.secrets.VaultService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Vault configurations without a licence: all but the delete are refused.
 */
class VaultResourceTest extends AccessServerTestBase {

    /**
     * Used to store a configuration directly, since the REST save is refused without a licence.
     */
    @Autowired
    private VaultService vaultService;

    @Test
    void refusesAllButTheDeleteWithoutALicence() throws Exception {
        String[] admin = bearer(tokenOf("admin", "password", "{}"));
        String config = "{\"url\":\"http://127.0.0.1:1\",\"auth_method\":\"TOKEN\",\"token\":\"t\"}";
        assertEquals(403, call("GET", "/v1/vault/configs", null, admin).status());
        assertEquals(403, call("PUT", "/v1/vault/configs/vault-main", config, admin).status());
        assertEquals(403, call("POST", "/v1/vault/configs/test", config, admin).status());

        // Saves a TOKEN configuration under vault-main so the DELETE below has something to
        // remove.
        vaultService.saveConfig(VaultConfigurationWrapper.builder().key("vault-main").url("http://127.0.0.1:1")
                .authMethod(VaultConfigurationWrapper.AuthMethod.TOKEN).token("t").build());
        assertEquals(204, call("DELETE", "/v1/vault/configs/vault-main", null, admin).status());
        // A second delete of the same key answers 404.
        assertEquals(404, call("DELETE", "/v1/vault/configs/vault-main", null, admin).status());
    }
}
