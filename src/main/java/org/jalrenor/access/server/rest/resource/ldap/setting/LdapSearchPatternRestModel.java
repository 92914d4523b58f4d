/*
 * Immutable JSON model of an LDAP search pattern, read and written with snake_case keys such as
 * search_filter through its Lombok builder.
 */
package org.jalrenor.access.server.rest.resource.ldap.setting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = LdapSearchPatternRestModel.LdapSearchPatternRestModelBuilder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LdapSearchPatternRestModel {
    String searchFilter;
    String searchBase;
    /**
     * Being primitive, NON_NULL never omits it, and it is false when the key is absent from input.
     */
    boolean searchSubTree;
    String managerDn;
    String managerPassword;

    /**
     * An empty prefix matches Lombok's unprefixed builder setters, and repeating the snake_case
     * naming here lets incoming keys bind to them.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class LdapSearchPatternRestModelBuilder {

    }
}
