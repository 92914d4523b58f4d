package org.jalrenor.access.server.service.user;

import lombok.Builder;
import lombok.Value;

/**
 * The outcome of one invitation of a bulk invite: the username (lower-cased), and why it failed.
 */
@Value
@Builder
public class UserInviteRecord {
    String username;
    Boolean success;
    String errorMsg;
}
