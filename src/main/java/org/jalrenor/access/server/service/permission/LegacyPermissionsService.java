package org.jalrenor.access.server.service.permission;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.common.v2.Action;
import org.springframework.stereotype.Service;

/**
 * The permissions of users and groups on resources.
 */
@Service
public class LegacyPermissionsService {

    /**
     * Which of the actions some permission grants the user or one of the groups.
     */
    public Set<Action> hasPermissionActionByGroupNamesOrUser(Collection<String> groupNames, String username, Set<Action> actions) {
        return Set.of();
    }
}
