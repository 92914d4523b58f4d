/*
 * Immutable snake_case JSON body of a token generation request, whose scope, user, pattern and
 * expiry fields IdentityMappingTokenValidator checks.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OIDCRequestEntityModel {

    String username;
    String scope;
    String audience;
    /**
     * Boxed so that an omitted value stays null, which the validator accepts.
     */
    Long expiresIn;
    String usernamePattern;
    String groupsPattern;
    boolean selfRevocable;


    public String resolveAudience() {
        // A null, empty or whitespace-only audience resolves to the wildcard "*@*".
        if (StringUtils.isBlank(audience)) {
            return "*@*";
        }
        return audience;
    }
}
