package org.jalrenor.access.server.rest.resource.ldap.group;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The groups to import, as a search found them, and the group setting they were found with (its
 * strategy is kept on the groups). Names are snake_case: import_groups, ldap_group_settings.
 */
@Value
@Builder
@Jacksonized
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LdapImportRestModel {
    List<LdapGroupRestModel> importGroups;
    LdapGroupsSettingRestModel ldapGroupSettings;
}
