/*
 * Spring-managed MapStruct mapper that builds StageModel responses either from an environment with
 * usage data or from a bare environment entity, and maps lists element by element. Both paths
 * return a null projectKey in place of "default" and derive scope from the stored project key.
 * Unmapped targets such as totalRepositoryCount raise no error, since StageModel computes that
 * count itself.
 */
package org.jalrenor.access.server.rest.resource.stages;

import java.util.List;

import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.projects.ProjectScope;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        imports = {ProjectScope.class},
        componentModel = "spring"
)
public interface StagesRestMapper {

    // The repositories come from the details' repos list, which StageModel then sizes into
    // totalRepositoryCount.
    @Mapping(target = "name", source = "entity.environment.name")
    @Mapping(target = "projectKey", expression = "java(getStageProjectKey(entity.getEnvironment()))")
    @Mapping(target = "scope", expression = "java(ProjectScope.fromProjectKey(entity.getEnvironment().getProjectKey()))")
    @Mapping(target = "category", source = "entity.environment.category")
    @Mapping(target = "repositories", source = "entity.repos")
    @Mapping(target = "created", source = "entity.environment.created")
    @Mapping(target = "modified", source = "entity.environment.modified")
    StageModel toModel(EnvironmentDetailsEntity entity);

    // Name, category, created and modified are matched by property name. Both lists are set to
    // empty lists, so StageModel can size them without a null.
    @Mapping(target = "projectKey", expression = "java(getStageProjectKey(entity))")
    @Mapping(target = "scope", expression = "java(ProjectScope.fromProjectKey(entity.getProjectKey()))")
    @Mapping(target = "repositories", expression = "java(List.of())")
    @Mapping(target = "usedInLifecycles", expression = "java(List.of())")
    StageModel toModel(EnvironmentEntity entity);

    List<StageModel> toModels(List<EnvironmentDetailsEntity> entities);

    // Returns null for a null, blank or "default" key, so a stage stored under StagesResource's
    // "default" fallback comes back with no project key. A key such as "proj1" is returned as
    // "proj1".
    default String getStageProjectKey(EnvironmentEntity entity) {
        String entityProjectKey = entity.getProjectKey();
        if (entityProjectKey != null && !entityProjectKey.isBlank() && !entityProjectKey.equals("default")) {
            return entityProjectKey;
        }
        return null;
    }
}
