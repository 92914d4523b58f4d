package org.jalrenor.access.server.model.project;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A membership question: does the user hold the role in a project, directly or, when groupsApply,
 * through its groups and the additional groups given.
 */
@Value
@Builder
public class UserRequestEntity {
    String name;
    String role;
    boolean groupsApply;
    List<String> additionalGroups;
}
