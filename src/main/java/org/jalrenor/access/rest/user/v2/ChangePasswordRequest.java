package org.jalrenor.access.rest.user.v2;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Body of PUT /v2/users/{username}/password: the new password in clear.
 */
@Value
@Builder
@Jacksonized
public class ChangePasswordRequest {
    String password;
}
