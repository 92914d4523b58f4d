/*
 * Immutable value holding a list of ProjectMembershipData, created through the Lombok-generated
 * builder.
 */
package org.jalrenor.access.server.rest.resource.project;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProjectMembersResponse {

    List<ProjectMembershipData> members;
}
