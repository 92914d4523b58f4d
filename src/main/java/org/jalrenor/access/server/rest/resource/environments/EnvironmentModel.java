package org.jalrenor.access.server.rest.resource.environments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An environment by name, as request body and response. Not final: stages/StageModel extends it
 * and passes the name to the constructor.
 */
@Getter
@EqualsAndHashCode
@ToString
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class EnvironmentModel {
    private String name;

    public EnvironmentModel() {
    }

    @Builder
    @JsonCreator
    public EnvironmentModel(@JsonProperty("name") String name) {
        this.name = name;
    }
}
