/*
 * Implements LifecycleRestMapper with builder calls, turning a lifecycle entity tree into REST
 * models and back. Every conversion returns null for a null input and sets a builder field only
 * when its source value is non-null, leaving the rest at their builder defaults. Top-level methods
 * hand list fields to the protected helpers, which call the single-item methods element by
 * element, so a lifecycle is converted down through its categories to its stages.
 */
package org.jalrenor.access.server.rest.resource.lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.model.LifecycleCategoryEntity;
import org.jalrenor.access.server.model.LifecycleEntity;
import org.jalrenor.access.server.model.LifecycleStageEntity;
import org.jalrenor.access.server.service.projects.ProjectScope;
import org.springframework.stereotype.Component;

@Component
public class LifecycleRestMapperImpl implements LifecycleRestMapper {
    @Override
    public LifecycleModel toModel(LifecycleEntity entity) {
        if (entity == null) {
            return null;
        }

        LifecycleModel.LifecycleModelBuilder lifecycleModel = LifecycleModel.builder();

        // A null releaseStageName leaves releaseStage null in the model.
        if (entity.getReleaseStageName() != null) {
            lifecycleModel.releaseStage(entity.getReleaseStageName());
        }
        // A null category list means categories is never set, so it keeps the builder default.
        List<LifecycleCategoryModel> list = lifecycleCategoryEntityListToLifecycleCategoryModelList(entity.getCategories());
        if (list != null) {
            lifecycleModel.categories(list);
        }

        // Unlike the other fields, projectKey is always set, via the interface's default method,
        // so a "default" or blank entity key becomes null here.
        lifecycleModel.projectKey(getLifecycleModelProjectKey(entity));

        return lifecycleModel.build();
    }

    @Override
    public LifecycleEntity toEntity(LifecycleModel model) {
        if (model == null) {
            return null;
        }

        LifecycleEntity.LifecycleEntityBuilder lifecycleEntity = LifecycleEntity.builder();

        // The key is copied as is; the null key that toModel gives the default project is not
        // turned back into "default".
        if (model.getProjectKey() != null) {
            lifecycleEntity.projectKey(model.getProjectKey());
        }
        // Only projectKey and categories are carried over; the model's releaseStage is not written
        // to the entity.
        List<LifecycleCategoryEntity> list = lifecycleCategoryModelListToLifecycleCategoryEntityList(model.getCategories());
        if (list != null) {
            lifecycleEntity.categories(list);
        }

        return lifecycleEntity.build();
    }

    @Override
    public LifecycleCategoryModel toCategoryModel(LifecycleCategoryEntity entity) {
        if (entity == null) {
            return null;
        }

        LifecycleCategoryModel.LifecycleCategoryModelBuilder lifecycleCategoryModel = LifecycleCategoryModel.builder();

        if (entity.getCategory() != null) {
            lifecycleCategoryModel.category(entity.getCategory());
        }
        // Stages keep their order; a null stage entity becomes a null element.
        List<LifecycleStageModel> list = lifecycleStageEntityListToLifecycleStageModelList(entity.getStages());
        if (list != null) {
            lifecycleCategoryModel.stages(list);
        }

        return lifecycleCategoryModel.build();
    }

    @Override
    public LifecycleCategoryEntity toCategoryEntity(LifecycleCategoryModel model) {
        if (model == null) {
            return null;
        }

        LifecycleCategoryEntity.LifecycleCategoryEntityBuilder lifecycleCategoryEntity = LifecycleCategoryEntity.builder();

        if (model.getCategory() != null) {
            lifecycleCategoryEntity.category(model.getCategory());
        }
        List<LifecycleStageEntity> list = lifecycleStageModelListToLifecycleStageEntityList(model.getStages());
        if (list != null) {
            lifecycleCategoryEntity.stages(list);
        }

        return lifecycleCategoryEntity.build();
    }

    @Override
    public LifecycleStageModel toStageModel(LifecycleStageEntity entity) {
        if (entity == null) {
            return null;
        }

        LifecycleStageModel.LifecycleStageModelBuilder lifecycleStageModel = LifecycleStageModel.builder();

        if (entity.getStageName() != null) {
            lifecycleStageModel.name(entity.getStageName());
        }
        // Scope is set even when the stage's project key is null; whatever
        // ProjectScope.fromProjectKey returns for null ends up in the model.
        lifecycleStageModel.scope(ProjectScope.fromProjectKey(entity.getProjectKey()));

        return lifecycleStageModel.build();
    }

    @Override
    public LifecycleStageEntity toStageEntity(LifecycleStageModel model) {
        if (model == null) {
            return null;
        }

        LifecycleStageEntity.LifecycleStageEntityBuilder lifecycleStageEntity = LifecycleStageEntity.builder();

        // Only the name is mapped; the model's scope is dropped and the entity's project key stays
        // unset.
        if (model.getName() != null) {
            lifecycleStageEntity.stageName(model.getName());
        }

        return lifecycleStageEntity.build();
    }

    @Override
    public LifecycleStageEntity toStageEntity(String stageName) {
        // A null name gives a null entity, which toStageEntities stores as a null element.
        if (stageName == null) {
            return null;
        }

        LifecycleStageEntity.LifecycleStageEntityBuilder lifecycleStageEntity = LifecycleStageEntity.builder();

        if (stageName != null) {
            lifecycleStageEntity.stageName(stageName);
        }

        return lifecycleStageEntity.build();
    }

    @Override
    public List<LifecycleStageEntity> toStageEntities(List<String> stageNames) {
        if (stageNames == null) {
            return null;
        }

        // Presized to the input; output keeps input order and length, e.g. ["qa","prod"] gives two
        // entities with stageName qa and prod.
        List<LifecycleStageEntity> list = new ArrayList<LifecycleStageEntity>(stageNames.size());
        for (String string : stageNames) {
            list.add(toStageEntity(string));
        }

        return list;
    }

    /**
     * Returns null rather than an empty list for a null input, which toModel reads as "leave
     * categories unset".
     */
    protected List<LifecycleCategoryModel> lifecycleCategoryEntityListToLifecycleCategoryModelList(List<LifecycleCategoryEntity> list) {
        if (list == null) {
            return null;
        }

        List<LifecycleCategoryModel> list1 = new ArrayList<LifecycleCategoryModel>(list.size());
        for (LifecycleCategoryEntity lifecycleCategoryEntity : list) {
            list1.add(toCategoryModel(lifecycleCategoryEntity));
        }

        return list1;
    }

    /**
     * Used by toEntity, with the same null and ordering rules as the other list helpers.
     */
    protected List<LifecycleCategoryEntity> lifecycleCategoryModelListToLifecycleCategoryEntityList(List<LifecycleCategoryModel> list) {
        if (list == null) {
            return null;
        }

        List<LifecycleCategoryEntity> list1 = new ArrayList<LifecycleCategoryEntity>(list.size());
        for (LifecycleCategoryModel lifecycleCategoryModel : list) {
            list1.add(toCategoryEntity(lifecycleCategoryModel));
        }

        return list1;
    }

    /**
     * Used by toCategoryModel; each stage goes through toStageModel, so each gets a scope from its
     * own project key.
     */
    protected List<LifecycleStageModel> lifecycleStageEntityListToLifecycleStageModelList(List<LifecycleStageEntity> list) {
        if (list == null) {
            return null;
        }

        List<LifecycleStageModel> list1 = new ArrayList<LifecycleStageModel>(list.size());
        for (LifecycleStageEntity lifecycleStageEntity : list) {
            list1.add(toStageModel(lifecycleStageEntity));
        }

        return list1;
    }

    /**
     * Used by toCategoryEntity; stages go through toStageEntity(LifecycleStageModel), so names are
     * kept and scope is dropped.
     */
    protected List<LifecycleStageEntity> lifecycleStageModelListToLifecycleStageEntityList(List<LifecycleStageModel> list) {
        if (list == null) {
            return null;
        }

        List<LifecycleStageEntity> list1 = new ArrayList<LifecycleStageEntity>(list.size());
        for (LifecycleStageModel lifecycleStageModel : list) {
            list1.add(toStageEntity(lifecycleStageModel));
        }

        return list1;
    }
}
