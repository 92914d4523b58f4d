package org.jalrenor.access.server.service.user;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * What a user is created or replaced from; the password is in clear. The custom data map may be
 * changed in place before the spec is used.
 */
@Getter
@Builder(builderClassName = "Builder", toBuilder = true)
public class UserSpec {
    private final String username;
    private final String password;
    private final String email;
    private final String firstName;
    private final String lastName;
    private final Realm realm;
    private final UserStatus status;
    private final Collection<String> allowedIps;
    private final Map<String, CustomDatumSpec> customData;
    private final Set<String> groups;
    private final String source;
    private final Boolean passwordExpired;
    private final boolean shouldInvite;
}
