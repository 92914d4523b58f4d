package org.jalrenor.access.server.service.scim.models;

import java.util.List;

import lombok.Value;

import org.jalrenor.access.server.model.User;

/**
 * A page of users: startIndex is 1-based, itemsPerPage the users on the page.
 */
@Value
public class ScimUsersModel {
    List<User> users;
    int totalResults;
    int startIndex;
    int itemsPerPage;
}
