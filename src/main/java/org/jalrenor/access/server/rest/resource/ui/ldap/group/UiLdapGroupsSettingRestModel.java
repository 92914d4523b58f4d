/*
 * Immutable JSON model for one LDAP group setting: Lombok supplies getters, a builder and
 * toBuilder, Jackson reads JSON through that builder, and null fields are left out of written
 * JSON.
 */
package org.jalrenor.access.server.rest.resource.ui.ldap.group;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;

@Value
@Builder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = UiLdapGroupsSettingRestModel.UiLdapGroupsSettingRestModelBuilder.class)
public class UiLdapGroupsSettingRestModel {
    /**
     * Enforced only where bean validation runs on this model; a null, empty or whitespace-only
     * name fails with the message "is empty".
     */
    @NotBlank(message = "is empty")
    String name;
    String enabledLdap;
    /**
     * An absent groupBaseDn becomes an empty string rather than null, so it is still written
     * despite the non-null inclusion rule.
     */
    @Builder.Default
    String groupBaseDn = "";
    String groupNameAttribute;
    String groupMemberAttribute;
    boolean subTree;
    boolean forceAttributeSearch;
    String filter;
    String descriptionAttribute;
    LdapGroupPopulatorStrategies strategy;

    // Lets Jackson use the Lombok builder's unprefixed setter methods
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class UiLdapGroupsSettingRestModelBuilder {
    }
}
