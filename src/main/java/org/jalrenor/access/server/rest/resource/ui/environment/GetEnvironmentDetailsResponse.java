/*
 * Top-level response wrapping a list of environment detail entries; Jackson writes fields in
 * snake_case, and Lombok makes it immutable.
 */
package org.jalrenor.access.server.rest.resource.ui.environment;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetEnvironmentDetailsResponse
{
    List<EnvironmentDetailsModel> environments;
}
