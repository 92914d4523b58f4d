package org.jalrenor.access.server.service.secrets;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A connection to a Vault server, under its key: the server's URL, the Vault namespace (optional),
 * and how to log in: with a token, or with an AppRole's role id and secret id. The secrets (token,
 * secret id) are stored encrypted and read back in that form; either form is accepted. JSON is
 * snake_case.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VaultConfigurationWrapper {
    String key;
    String url;
    String namespace;
    AuthMethod authMethod;
    @ToString.Exclude
    String token;
    String roleId;
    @ToString.Exclude
    String secretId;

    public enum AuthMethod {
        TOKEN,
        APP_ROLE
    }
}
