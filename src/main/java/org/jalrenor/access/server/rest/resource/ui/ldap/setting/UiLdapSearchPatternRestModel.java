/*
 * Immutable LDAP search settings exchanged over REST; Jackson writes them without null fields and
 * reads them back through the Lombok builder.
 */
package org.jalrenor.access.server.rest.resource.ui.ldap.setting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;

@Builder(toBuilder = true)
@Value
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = UiLdapSearchPatternRestModel.UiLdapSearchPatternRestModelBuilder.class)
public class UiLdapSearchPatternRestModel {
    String searchFilter;
    String searchBase;
    /**
     * Being primitive, it is always serialized, and defaults to false when absent from input.
     */
    boolean searchSubTree;
    String managerDn;
    String managerPassword;

    /**
     * An empty prefix lets Jackson match JSON property names to the builder's unprefixed setter
     * methods.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class UiLdapSearchPatternRestModelBuilder {
    }
}
