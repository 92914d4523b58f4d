/*
 * Converts between the REST role model and the stored role entity. Inbound, the action list
 * becomes one bit mask copied onto an environment entry per named environment, with names mapped
 * to ids. Outbound, actions come back from the first entry's mask plus the role mask, and ids are
 * mapped back to names.
 */
package org.jalrenor.access.server.rest.resource.project;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * Spring bean that null-checks every source property, ignores unmapped targets and fills
 * collections through adder methods when offered.
 */
@Mapper(componentModel = "spring",
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface RestRoleMapper {

    /**
     * Built by the default method below, so every environment entry carries the same mask.
     */
    @Mapping(target = "environmentActions", expression = "java(toEnvironmentEntities(projectRole, envNameMap))")
    RoleEntity toEntity(RoleModel projectRole, Map<String, String> envNameMap);

    @Mapping(target = "actions", expression = "java(toRoleActions(roleEntity))")
    @Mapping(target = "environments", expression = "java(toEnvironments(roleEntity.getEnvironmentActions(), envIdMap))")
    RoleModel fromEntity(RoleEntity roleEntity, Map<String, String> envIdMap);

    default List<RoleActions> toRoleActions(RoleEntity roleEntity) {
        // A role with no environment entries yields no actions, even if its own mask has bits set.
        if (CollectionUtils.isEmpty(roleEntity.getEnvironmentActions())) {
            return Collections.emptyList();
        }
        // All environments share the same mask, so the first one is used.
        EnvironmentRoleEntity environmentRoleEntity = roleEntity.getEnvironmentActions().get(0);

        // An action is kept if the entry reports it set or it shares a bit with the role mask;
        // e.g. action mask 4 against role mask 6 gives 4 & 6 = 4, so it is kept.
        return Arrays.stream(RoleActions.values())
                .filter(action -> environmentRoleEntity.isActionSet(action) ||
                        ((action.getMask() & roleEntity.getMask()) > 0L))
                .toList();
    }

    default List<String> toEnvironments(Collection<EnvironmentRoleEntity> environmentRoles, Map<String, String> envIdMap) {
        if (CollectionUtils.isEmpty(environmentRoles)) {
            return Collections.emptyList();
        }
        // Ids missing from envIdMap are dropped, so the result can be shorter than the input.
        return environmentRoles.stream()
                .filter(env -> envIdMap.containsKey(env.getId()))
                .map(env -> envIdMap.get(env.getId()))
                .toList();
    }

    default List<EnvironmentRoleEntity> toEnvironmentEntities(RoleModel projectRole, Map<String, String> envNameMap) {
        long mask = EnvironmentRoleEntity.fromRoleActionsList(projectRole.getActions());
        // A role sent without environments is bound to a single "DEV" environment.
        List<String> environments = CollectionUtils.isNotEmpty(projectRole.getEnvironments()) ? projectRole.getEnvironments() : List.of("DEV");
        return environments
                .stream()
                .map(env -> EnvironmentRoleEntity.builder()
                        .id(envNameMap.getOrDefault(env, env))
                        .mask(mask)
                        .build()).toList();
    }
}
