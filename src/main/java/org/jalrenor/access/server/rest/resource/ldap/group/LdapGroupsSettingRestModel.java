/*
 * Immutable REST form of an LDAP group setting that is read from and written to JSON with
 * snake_case property names. Jackson builds instances through the Lombok builder, not through a
 * constructor. Null fields are left out when the object is serialized, and bean validation
 * requires a non-blank name.
 */
package org.jalrenor.access.server.rest.resource.ldap.group;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.Data;

import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;

@Data
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = LdapGroupsSettingRestModel.LdapGroupsSettingRestModelBuilder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class LdapGroupsSettingRestModel {

    @NotBlank(message = "is empty")
    private final String name;
    private final String enabledLdap;

    /**
     * When neither the builder nor the incoming JSON sets this field, it defaults to an empty
     * string instead of null; an explicit JSON null still yields null.
     */
    @Builder.Default
    private final String groupBaseDn = "";

    private final String groupNameAttribute;
    private final String groupMemberAttribute;
    private final boolean subTree;
    private final boolean forceAttributeSearch;
    private final String filter;
    private final String descriptionAttribute;

    private final LdapGroupPopulatorStrategies strategy;

    /**
     * The empty prefix lets Jackson map snake_case JSON keys onto builder methods named after the
     * fields. The naming strategy is repeated here because deserialization goes through this
     * builder class.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "")
    public static class LdapGroupsSettingRestModelBuilder {
        // Jackson deserializes through this builder
    }
}
