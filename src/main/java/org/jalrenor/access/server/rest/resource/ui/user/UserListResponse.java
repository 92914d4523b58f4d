/*
 * Immutable response body that pairs a list of user records with a cursor string; it is built
 * through the builder or the all-args constructor.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@AllArgsConstructor
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class UserListResponse {

    List<UserRecordInUsersListResponse> users;
    /**
     * Under NON_NULL, a null cursor is left out of the JSON entirely rather than written as null.
     */
    String cursor;
}
