package org.jalrenor.access.server.rest.resource.ui.project;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * A project member (user or group) and the role names it holds.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class MemberModel {
    String name;
    Set<String> roles;
}
