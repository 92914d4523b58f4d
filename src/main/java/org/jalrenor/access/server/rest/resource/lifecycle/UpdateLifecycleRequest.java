/*
 * PATCH body for a lifecycle; Jackson reads the promote_stages array of stage names into
 * promoteStages through the all-args constructor, and a missing array leaves it null.
 */
package org.jalrenor.access.server.rest.resource.lifecycle;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UpdateLifecycleRequest {
    List<String> promoteStages;
}
