package org.jalrenor.access.server.service.scim.models;

import java.util.List;

import lombok.Value;

import org.jalrenor.access.server.model.Group;

/**
 * A page of groups: startIndex is 1-based, itemsPerPage the groups on the page.
 */
@Value
public class ScimGroupsModel {
    List<Group> groups;
    int totalResults;
    int startIndex;
    int itemsPerPage;
}
