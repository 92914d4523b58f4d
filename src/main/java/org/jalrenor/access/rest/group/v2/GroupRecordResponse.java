package org.jalrenor.access.rest.group.v2;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * A group in a page of /v2/groups: its name (group_name) and the URI of its details.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GroupRecordResponse {
    String groupName;
    String uri;
}
