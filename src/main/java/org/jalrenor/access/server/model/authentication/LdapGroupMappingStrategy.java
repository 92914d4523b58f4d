package org.jalrenor.access.server.model.authentication;

import lombok.Value;

/**
 * The usual values of a group setting for a strategy: the member attribute, the filter of the
 * group entries, and the attributes of their name and description.
 */
@Value
public class LdapGroupMappingStrategy {
    String groupKeyMember;
    String filter;
    String groupNameAttribute;
    String description;
}
