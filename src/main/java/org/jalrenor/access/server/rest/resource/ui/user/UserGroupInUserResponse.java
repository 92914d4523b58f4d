/*
 * Holds a user group's name and admin flag for a JSON response, with Lombok-generated accessors
 * and builder.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor
@Builder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserGroupInUserResponse {
    String name;
    /**
     * Boxed so it can stay null, and then NON_NULL leaves it out of the JSON.
     */
    Boolean adminPrivileges;
}
