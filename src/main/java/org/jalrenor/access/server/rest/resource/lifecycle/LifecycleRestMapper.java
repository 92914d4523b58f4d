/*
 * Declares the MapStruct conversions between the REST lifecycle models and the lifecycle entities
 * at lifecycle, category and stage level, plus a name-to-stage form used for PATCH bodies. Null
 * source properties are left unset and target properties without a source are ignored rather than
 * reported.
 */
package org.jalrenor.access.server.rest.resource.lifecycle;

import java.util.List;

import org.jalrenor.access.server.model.LifecycleCategoryEntity;
import org.jalrenor.access.server.model.LifecycleEntity;
import org.jalrenor.access.server.model.LifecycleStageEntity;
import org.jalrenor.access.server.service.projects.ProjectScope;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        componentModel = "spring",
        imports = {ProjectScope.class},
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        unmappedTargetPolicy = ReportingPolicy.IGNORE
)
public interface LifecycleRestMapper {
    @Mapping(target = "releaseStage", source = "releaseStageName")
    @Mapping(target = "projectKey", expression = "java(getLifecycleModelProjectKey(entity))")
    LifecycleModel toModel(LifecycleEntity entity);

    LifecycleEntity toEntity(LifecycleModel model);

    LifecycleCategoryModel toCategoryModel(LifecycleCategoryEntity entity);

    LifecycleCategoryEntity toCategoryEntity(LifecycleCategoryModel model);

    @Mapping(target = "name", source = "stageName")
    @Mapping(target = "scope", expression = "java(ProjectScope.fromProjectKey(entity.getProjectKey()))")
    LifecycleStageModel toStageModel(LifecycleStageEntity entity);

    @Mapping(target = "stageName", source = "name")
    LifecycleStageEntity toStageEntity(LifecycleStageModel model);

    // Stage names from a request carry no project key; only stageName is set.
    @Mapping(target = "projectKey", ignore = true)
    LifecycleStageEntity toStageEntity(String stageName);

    List<LifecycleStageEntity> toStageEntities(List<String> stageNames);

    // The default project is exposed without a project key
    default String getLifecycleModelProjectKey(LifecycleEntity entity) {
        String entityProjectKey = entity.getProjectKey();

        // Null, blank and "default" all give null, e.g. "default" or "  " gives null while "proj1"
        // is returned as is.
        return entityProjectKey == null ||
                entityProjectKey.isBlank() ||
                entityProjectKey.equals("default") ? null : entityProjectKey;
    }
}
