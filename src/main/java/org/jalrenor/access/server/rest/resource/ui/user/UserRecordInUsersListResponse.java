/*
 * Mutable per-user row for the user list response, with getters, setters and a builder; Jackson
 * omits any of its object fields that are null.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class UserRecordInUsersListResponse {
    String username;
    String email;
    Realm realm;
    UserStatus status;
    Set<String> groups;
    /**
     * Primitive fields can never be null, so NON_NULL never drops them, and if the builder leaves
     * them unset they serialize as false and 0.
     */
    boolean admin;
    long lastLoginTime;
}
