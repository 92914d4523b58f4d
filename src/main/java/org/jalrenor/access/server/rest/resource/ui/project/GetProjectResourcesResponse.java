/*
 * Turns stored project resources, keyed by type, into a response whose types come in ascending key
 * order and whose resources per type are sorted by name, with null names last. The static factory
 * walks the types and hands each entity to toResourceModel, which copies only the name and
 * environments.
 */
package org.jalrenor.access.server.rest.resource.ui.project;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;

/**
 * The resources of a project by resource type key, each type's resources sorted by name.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetProjectResourcesResponse {
    Map<String, List<ResourceModel>> resources;

    /**
     * A null map, or a type without resources, gives an empty entry rather than null.
     */
    public static GetProjectResourcesResponse fromProjectResources(Map<String, ProjectResourcesEntity> projectResources) {
        Map<String, List<ResourceModel>> byType = new LinkedHashMap<>();
        if (projectResources != null) {
            // Copying into a TreeMap orders the types by key, and the LinkedHashMap keeps that
            // order in the output, so keys build and app come out as app then build.
            new TreeMap<>(projectResources).forEach((type, resources) -> {
                // A null entry or a null inner map still gets its type key, with an empty list.
                Map<String, ProjectResourceEntity> byName = resources == null || resources.getResources() == null
                        ? Map.of() : resources.getResources();
                byType.put(type, byName.values().stream()
                        .sorted(Comparator.comparing(ProjectResourceEntity::getResourceName,
                                Comparator.nullsLast(Comparator.naturalOrder())))
                        .map(GetProjectResourcesResponse::toResourceModel)
                        .toList());
            });
        }
        return GetProjectResourcesResponse.builder().resources(byType).build();
    }

    private static ResourceModel toResourceModel(ProjectResourceEntity resource) {
        // Environments are copied into an insertion-ordered set, so duplicates drop; null gives an
        // empty set.
        Set<String> environments = resource.getEnvironments() == null ? Set.of() : new LinkedHashSet<>(resource.getEnvironments());
        return ResourceModel.builder()
                .resourceName(resource.getResourceName())
                .environments(environments)
                .build();
    }
}
