/*
 * Base for SCIM ListResponse bodies, holding the schema URN and the paging counts that subclasses
 * pair with their own Resources member.
 */
package org.jalrenor.access.server.rest.resource.scim.models;

import com.google.common.collect.Sets;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.jalrenor.access.server.service.scim.models.ScimModel;

@FieldDefaults(level = AccessLevel.PACKAGE)
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"totalResults", "itemsPerPage", "startIndex"})))
public class ScimResponseListModel implements ScimModel {
    // This field is final and already initialised, so the generated three-argument constructor
    // leaves it out, and each instance gets its own set.
    final Set<String> schemas = Sets.newHashSet("urn:ietf:params:scim:api:messages:2.0:ListResponse");
    int totalResults;

    int itemsPerPage;

    int startIndex;

}
