package org.jalrenor.access.server.rest.resource.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * A project member (user or group) and the role names it holds. As a request body, roles is
 * required (a missing list is rejected) and name is taken from the path.
 */
@Value
@Builder(toBuilder = true)
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ProjectMembershipData {
    String name;
    List<String> roles;
}
