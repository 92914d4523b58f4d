package org.jalrenor.access.server.service.user;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * Null parts match every user. The name pattern matches a part of the username, ignoring case (or
 * of the email, with matchNameOrEmail); repoMembersWithRole, when set, keeps only the users of
 * these ids.
 */
@Value
@Builder
public class FindAllUsersFilter {
    boolean onlyAdmin;
    String nameOrEmailPattern;
    boolean matchNameOrEmail;
    UserStatus status;
    Realm realm;
    Set<Long> repoMembersWithRole;
}
