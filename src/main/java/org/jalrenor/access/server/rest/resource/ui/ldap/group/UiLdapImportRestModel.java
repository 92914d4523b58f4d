package org.jalrenor.access.server.rest.resource.ui.ldap.group;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The groups to import, as a search found them, and the group setting they were found with (its
 * strategy is kept on the groups).
 */
@Value
@Builder
@Jacksonized
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UiLdapImportRestModel {
    List<UiLdapGroupRestModel> importGroups;
    UiLdapGroupsSettingRestModel ldapGroupSettings;
}
