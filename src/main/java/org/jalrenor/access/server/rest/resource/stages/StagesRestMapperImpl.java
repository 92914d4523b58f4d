/*
 * Converts environment records into StageModel responses. The details overload reads name,
 * category and times through null-tolerant helpers and copies the repository and lifecycle lists.
 * The plain-entity overload fills what an EnvironmentEntity holds and sets both lists to empty.
 * Both set projectKey and scope from the environment. toModels maps a list element by element
 * through the details overload, keeping the order.
 */
package org.jalrenor.access.server.rest.resource.stages;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.projects.ProjectScope;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.springframework.stereotype.Component;

/**
 * Spring implementation of StagesRestMapper, written by hand in the form of the generated mappers.
 * A null input gives a null result, and a null source field leaves the builder field unset.
 */
@Component
public class StagesRestMapperImpl implements StagesRestMapper {

    @Override
    public StageModel toModel(EnvironmentDetailsEntity entity) {
        if (entity == null) {
            return null;
        }

        StageModel.StageModelBuilder stageModel = StageModel.stageBuilder();

        // Name, category and times come from the nested environment, so a details entity without
        // one yields a model with only its repository and lifecycle lists set.
        String name = entityEnvironmentName(entity);
        if (name != null) {
            stageModel.name(name);
        }
        StageCategory category = entityEnvironmentCategory(entity);
        if (category != null) {
            stageModel.category(category);
        }
        // Lists are copied so the model does not share the entity's lists.
        List<String> list = entity.getRepos();
        if (list != null) {
            stageModel.repositories(new ArrayList<String>(list));
        }
        List<String> list1 = entity.getUsedInLifecycles();
        if (list1 != null) {
            stageModel.usedInLifecycles(new ArrayList<String>(list1));
        }
        // created and modified are boxed here so that null can mark an absent environment and
        // leave the builder field unset.
        Long created = entityEnvironmentCreated(entity);
        if (created != null) {
            stageModel.created(created);
        }
        Long modified = entityEnvironmentModified(entity);
        if (modified != null) {
            stageModel.modified(modified);
        }

        // projectKey and scope are set only when an environment exists; scope is derived from that
        // environment's project key through ProjectScope.fromProjectKey.
        if (entity.getEnvironment() != null) {
            stageModel.projectKey(getStageProjectKey(entity.getEnvironment()));
            stageModel.scope(ProjectScope.fromProjectKey(entity.getEnvironment().getProjectKey()));
        }

        return stageModel.build();
    }

    @Override
    public StageModel toModel(EnvironmentEntity entity) {
        if (entity == null) {
            return null;
        }

        StageModel.StageModelBuilder stageModel = StageModel.stageBuilder();

        if (entity.getName() != null) {
            stageModel.name(entity.getName());
        }
        if (entity.getCategory() != null) {
            stageModel.category(entity.getCategory());
        }
        // Unlike name and category, created and modified are passed without a null check, and
        // projectKey and scope are always set.
        stageModel.created(entity.getCreated());
        stageModel.modified(entity.getModified());

        stageModel.projectKey(getStageProjectKey(entity));
        stageModel.scope(ProjectScope.fromProjectKey(entity.getProjectKey()));
        // The repository and lifecycle lists are not read from this entity; setting immutable
        // empty lists keeps the model from holding null for them.
        stageModel.repositories(List.of());
        stageModel.usedInLifecycles(List.of());

        return stageModel.build();
    }

    @Override
    public List<StageModel> toModels(List<EnvironmentDetailsEntity> entities) {
        // A null list gives null, not an empty list; a null element becomes a null entry, because
        // the details overload returns null for it.
        if (entities == null) {
            return null;
        }

        // Presized to the input, with one model per element in the same order.
        List<StageModel> list = new ArrayList<StageModel>(entities.size());
        for (EnvironmentDetailsEntity environmentDetailsEntity : entities) {
            list.add(toModel(environmentDetailsEntity));
        }

        return list;
    }

    /**
     * The nested getters return null when the environment is absent, instead of throwing.
     */
    private String entityEnvironmentName(EnvironmentDetailsEntity environmentDetailsEntity) {
        EnvironmentEntity environment = environmentDetailsEntity.getEnvironment();
        if (environment == null) {
            return null;
        }
        return environment.getName();
    }

    private StageCategory entityEnvironmentCategory(EnvironmentDetailsEntity environmentDetailsEntity) {
        EnvironmentEntity environment = environmentDetailsEntity.getEnvironment();
        if (environment == null) {
            return null;
        }
        return environment.getCategory();
    }

    private Long entityEnvironmentCreated(EnvironmentDetailsEntity environmentDetailsEntity) {
        EnvironmentEntity environment = environmentDetailsEntity.getEnvironment();
        if (environment == null) {
            return null;
        }
        return environment.getCreated();
    }

    private Long entityEnvironmentModified(EnvironmentDetailsEntity environmentDetailsEntity) {
        EnvironmentEntity environment = environmentDetailsEntity.getEnvironment();
        if (environment == null) {
            return null;
        }
        return environment.getModified();
    }
}
