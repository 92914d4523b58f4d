/*
 * Immutable JSON view of one LDAP group: its name, description, DN and update status. JSON uses
 * snake_case names such as group_dn, and null fields are left out when writing. Reading goes
 * through the Lombok builder, whose setters carry no prefix, so Jackson matches them to the
 * property names.
 */
package org.jalrenor.access.server.rest.resource.ldap.group;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.authentication.LdapGroupStatus;

@Value
@Builder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = LdapGroupRestModel.LdapGroupRestModelBuilder.class)
public class LdapGroupRestModel {
    String groupName;
    String description;
    String groupDn;
    LdapGroupStatus requiredUpdate;

    @SuppressWarnings("unused")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "")//default Jackson prefix is "with"
    public static class LdapGroupRestModelBuilder {
    }
}
