/*
 * Immutable JSON output for one stage, written with snake_case names. It adds project key, scope,
 * category, repository and lifecycle usage, and timestamps to the inherited name, and
 * StagesRestMapper builds it through the stageBuilder constructor.
 */
package org.jalrenor.access.server.rest.resource.stages;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jalrenor.access.server.rest.resource.environments.EnvironmentModel;
import org.jalrenor.access.server.service.projects.ProjectScope;
import org.jalrenor.access.server.service.projects.StageCategory;

/**
 * Output DTO for the V2 stages API.
 */
@Value
@EqualsAndHashCode(callSuper = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class StageModel extends EnvironmentModel {
    String projectKey;
    ProjectScope scope;
    StageCategory category;
    List<String> repositories;
    /**
     * Not a constructor argument: it is set from repositories.size(), so for example the list
     * [repo-a, repo-b] gives 2.
     */
    int totalRepositoryCount;
    List<String> usedInLifecycles;
    long created;
    long modified;

    /**
     * Named stageBuilder so that it stays apart from the builder() of EnvironmentModel, which
     * BaseStagesResource uses.
     */
    @Builder(builderClassName = "StageModelBuilder", builderMethodName = "stageBuilder")
    public StageModel(String name,
                      String projectKey,
                      ProjectScope scope,
                      StageCategory category,
                      List<String> repositories,
                      List<String> usedInLifecycles,
                      long created,
                      long modified) {
        super(name);
        this.projectKey = projectKey;
        this.scope = scope;
        this.category = category;
        this.repositories = repositories;
        // repositories must be non-null here, because a null list throws NullPointerException
        // before the object exists.
        this.totalRepositoryCount = repositories.size();
        this.usedInLifecycles = usedInLifecycles;
        this.created = created;
        this.modified = modified;
    }
}
