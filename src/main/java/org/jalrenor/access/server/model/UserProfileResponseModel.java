package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;

/**
 * What the edit-profile page shows of the user; emailVerified tells whether the current email was
 * verified with the code sent to it.
 */
@Value
@Builder
public class UserProfileResponseModel {
    String username;
    String email;
    Realm realm;
    boolean emailVerified;
}
