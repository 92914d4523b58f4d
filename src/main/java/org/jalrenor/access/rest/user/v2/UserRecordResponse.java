package org.jalrenor.access.rest.user.v2;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.UserStatus;

/**
 * A user in a page of /v2/users: its name, the URI of its details, realm (lower case) and status.
 */
@Value
@Builder
public class UserRecordResponse {
    String username;
    String uri;
    String realm;
    UserStatus status;
}
