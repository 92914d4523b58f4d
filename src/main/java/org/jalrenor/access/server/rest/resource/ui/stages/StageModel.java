/*
 * Gives the stage endpoints their own model type with the id and name held by EnvironmentModel,
 * serialized with snake_case JSON names.
 */
package org.jalrenor.access.server.rest.resource.ui.stages;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jalrenor.access.server.rest.resource.ui.environment.EnvironmentModel;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@ToString
@EqualsAndHashCode(callSuper = true)
public final class StageModel extends EnvironmentModel {
    /**
     * Named stageBuilder because a generated builder() would clash with the static builder() that
     * EnvironmentModel already has.
     */
    @Builder(builderMethodName = "stageBuilder")
    public StageModel(String id, String name) {
        super(id, name);
    }
}
