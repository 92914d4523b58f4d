package org.jalrenor.access.server.service.scim;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * The fields of a user that a SCIM PUT or PATCH changes; null keeps the stored value, and an empty
 * email clears it.
 */
@Getter
@Builder
@ToString
public class ScimUpdateUserRequest {
    private final String email;
    private final Realm realm;
    private final UserStatus status;
}
