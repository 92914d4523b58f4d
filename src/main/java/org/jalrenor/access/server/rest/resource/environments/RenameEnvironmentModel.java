/*
 * Request body for the rename endpoint, such as {"new_name": "qa"}, bound through the all-args
 * constructor that Jackson uses as its creator.
 */
package org.jalrenor.access.server.rest.resource.environments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@Builder(toBuilder = true)
@AllArgsConstructor(onConstructor = @__({@JsonCreator,}))
public class RenameEnvironmentModel {
    String newName;
}
