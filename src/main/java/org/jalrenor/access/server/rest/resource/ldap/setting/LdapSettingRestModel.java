/*
 * Immutable LDAP settings payload exchanged as JSON with snake_case property names, leaving out
 * null fields on output. Lombok's Jacksonized builder is used both to read JSON and to build
 * copies with changes through toBuilder.
 */
package org.jalrenor.access.server.rest.resource.ldap.setting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Builder(toBuilder = true)
@Value
@Jacksonized
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LdapSettingRestModel {

    /**
     * The key must contain at least one non-whitespace character, and "is empty" is the message
     * reported when it does not.
     */
    @NotBlank(message = "is empty")
    String key;

    /**
     * These flags are primitives, so NON_NULL never drops them from output, and a flag missing
     * from input reads as false.
     */
    boolean enabled;
    String ldapUrl;
    String userDnPattern;
    LdapSearchPatternRestModel search;
    boolean autoCreateUser;
    String emailAttribute;
    boolean ldapPoisoningProtection;
    boolean allowUserToAccessProfile;
    boolean pagingSupportEnabled;
}
