/*
 * Declares the MapStruct conversions between environment entities and UI environment models, with
 * Spring as the component model so an implementation can be injected. The details mapping reuses
 * the single-environment mapping for its nested environment. It also turns the project-usage map
 * into a list through the default method.
 */
package org.jalrenor.access.server.rest.resource.ui.environment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface UiEnvironmentResourceMapper {

    /**
     * The source is a Map while the target is a list of usage models, so an explicit expression
     * routes it through toProjectUsageModel.
     */
    @Mapping(target = "usedInProjects", expression = "java(toProjectUsageModel(environmentDetailsEntity.getUsedInProjects()))")
    EnvironmentDetailsModel toModel(EnvironmentDetailsEntity environmentDetailsEntity);

    EnvironmentModel toModel(EnvironmentEntity environmentEntity);

    /**
     * These targets get no value from the model, so a converted entity carries only what the model
     * supplies and leaves the rest at builder defaults.
     */
    @Mappings({@Mapping(target = "order", ignore = true),
            @Mapping(target = "category", ignore = true),
            @Mapping(target = "projectKey", ignore = true),
            @Mapping(target = "created", ignore = true),
            @Mapping(target = "modified", ignore = true),
            @Mapping(target = "customData", ignore = true)})
    EnvironmentEntity toEntity(EnvironmentModel model);

    /**
     * Each map entry becomes one usage model in the map's iteration order; for example, {"p1" to
     * "Payments"} yields one element with projectKey p1 and projectName Payments, and an empty map
     * yields an empty list.
     */
    default List<EnvironmentProjectUsageModel> toProjectUsageModel(Map<String, String> usedInProjects) {
        return usedInProjects.entrySet().stream()
                .map(entry -> EnvironmentProjectUsageModel.builder()
                        .projectKey(entry.getKey())
                        .projectName(entry.getValue())
                        .build())
                .collect(Collectors.toList());
    }
}
