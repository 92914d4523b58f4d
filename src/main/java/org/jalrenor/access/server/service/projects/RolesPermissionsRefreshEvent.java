package org.jalrenor.access.server.service.projects;

import lombok.Value;

/**
 * Asks for the permissions that project roles give to be worked out again; published with the
 * time of the request, in epoch millis.
 */
@Value
public class RolesPermissionsRefreshEvent {
    long requestTime;
}
