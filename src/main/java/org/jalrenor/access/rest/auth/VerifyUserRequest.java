package org.jalrenor.access.rest.auth;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A user and the one-time code to check. The code stays out of toString, which is logged.
 */
@Getter
@ToString
@NoArgsConstructor
public class VerifyUserRequest {

    private String username;

    @ToString.Exclude
    private String code;
}
