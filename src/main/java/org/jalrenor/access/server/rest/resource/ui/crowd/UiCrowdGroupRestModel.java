package org.jalrenor.access.server.rest.resource.ui.crowd;

import lombok.Value;

/**
 * A Crowd group as the UI lists it; the UI sets importIntoArtifactory on the groups to import.
 */
@Value
public class UiCrowdGroupRestModel {
    String groupName;
    String description;
    boolean existsInArtifactory;
    boolean importIntoArtifactory;
}
