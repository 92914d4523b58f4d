/*
 * Wraps a list of UserResponse under the key users; the setter returns this for chaining.
 */
package org.jalrenor.access.rest.user;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsersResponse {

    /**
     * Null leaves the users key out.
     */
    private List<UserResponse> users;

    public UsersResponse users(List<UserResponse> users) {
        this.users = users;
        return this;
    }
}
