package org.jalrenor.access.server.service.projects;

import org.springframework.stereotype.Service;

/**
 * The projects and their admins.
 */
@Service
public class ProjectService {

    public boolean isUserProjectAdmin(String projectKey, String username) {
        return false;
    }

    public boolean isGroupProjectAdmin(String projectKey, String groupName) {
        return false;
    }
}
