package org.jalrenor.access.rest.user;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * On the wire: username, password (a password, API key or access token).
 */
@Getter
@NoArgsConstructor
public class LoginRequest {

    private String username;
    private String password;
}
