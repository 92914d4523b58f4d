/*
 * Holds one LDAP group as an immutable JSON value that the UI endpoints send and receive. Jackson
 * builds it through the Lombok builder, and null fields are omitted from JSON output. Equality
 * compares all four fields.
 */
package org.jalrenor.access.server.rest.resource.ui.ldap.group;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.server.model.authentication.LdapGroupStatus;

@Builder(toBuilder = true)
@EqualsAndHashCode
@Getter
@ToString
@Jacksonized
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class UiLdapGroupRestModel {

  private final String groupName;
  private final String description;
  private final String groupDn;
  /**
   * Carries the group's LdapGroupStatus and, like the other fields, is omitted from JSON when
   * null.
   */
  private final LdapGroupStatus requiredUpdate;
}
