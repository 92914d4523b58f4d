/*
 * Translates between three shapes of a permission: the REST v2 request and response types, the UI
 * upsert and find types, and the server model Permission and PermissionSpec. Inbound, a request
 * goes through toPermissionSpec, then toPermissionSpecResources, then toPermissionSpecResource for
 * each resource, where attribute maps are validated and flattened into "key=v1,v2" strings.
 * Outbound, a Permission goes through toPermissionResourcesRest and toPermissionTargetResponse,
 * which split those strings back into maps. The default methods hold all collection logic, and
 * PermissionRestMapperImpl supplies the abstract ones. No state is kept between calls.
 */
package org.jalrenor.access.server.rest.resource.permission.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.rest.permission.v2.CreatePermissionRequest;
import org.jalrenor.access.rest.permission.v2.PermissionResponse;
import org.jalrenor.access.rest.permission.v2.Resource;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.rest.resource.ui.permission.FindPermissionResponse;
import org.jalrenor.access.server.rest.resource.ui.permission.FindPermissionSummaryResponse;
import org.jalrenor.access.server.rest.resource.ui.permission.Patterns;
import org.jalrenor.access.server.rest.resource.ui.permission.UpsertPermissionRequest;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.permission.v2.PermissionSpec;
import org.jalrenor.access.server.utils.AttributeValidator;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

/**
 * MapStruct mapper that uses the shared AccessCentralMapperConfig and is exposed as a Spring bean.
 */
@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface PermissionRestMapper {

    /**
     * Specs built from REST requests always get the realm GLOBAL. Resources go through
     * toPermissionSpecResources, so a null resources map becomes empty.
     */
    @Mapping(target = "realm", constant = "GLOBAL")
    @Mapping(target = "resources", expression = "java(toPermissionSpecResources(permissionRequest.getResources()))")
    PermissionSpec toPermissionSpec(CreatePermissionRequest permissionRequest);

    /**
     * Same conversion for UI upsert requests, whose targets carry only include and exclude
     * patterns and no attributes.
     */
    @Mapping(target = "realm", constant = "GLOBAL")
    @Mapping(target = "resources", expression = "java(toPermissionSpecUiResources(permissionRequest.getResources()))")
    PermissionSpec toPermissionSpecFromUiRequest(UpsertPermissionRequest permissionRequest);

    /**
     * Outbound direction: model resources become REST resources, and the stored attribute strings
     * are split back into maps.
     */
    @Mapping(target = "resources", expression = "java(toPermissionResourcesRest(permission.getResources()))")
    PermissionResponse toPermissionResponse(Permission permission);

    /**
     * Rebuilds a create-request shape from a stored permission. The implementation carries only
     * name, description and resources.
     */
    @Mapping(target = "resources", expression = "java(toPermissionResourcesRest(permission.getResources()))")
    CreatePermissionRequest toPermissionRequest(Permission permission);

    /**
     * Targets are converted by toPermissionTargetResponse, which turns each stored attribute set
     * back into a key-to-values map.
     */
    @Mapping(target = "targets", expression = "java(toPermissionTargetResponse(resource.getTargets()))")
    Resource toPermissionResourceRest(org.jalrenor.access.server.model.v2.permission.Resource resource);

    /**
     * Two overloads, chosen by the static type of the argument: this one takes REST v2 actions and
     * the next takes UI actions. Both produce model Actions.
     */
    Actions toPermissionActionsResponse(org.jalrenor.access.rest.permission.v2.Actions actions);

    Actions toPermissionActionsResponse(org.jalrenor.access.server.rest.resource.ui.permission.Actions actions);

    /**
     * Resource types stay as the keys, and each value goes through toPermissionResourceRest. The
     * resources map must be non-null because it is streamed directly. Its keys are unique, so the
     * duplicate-key check in toMap never fires.
     */
    default Map<String, Resource> toPermissionResourcesRest(Map<String, org.jalrenor.access.server.model.v2.permission.Resource> resources) {
        return resources.entrySet().stream()
                .map(entry -> Pair.of(entry.getKey(), toPermissionResourceRest(entry.getValue())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * A null map yields an empty immutable map. Each entry key is passed down, so the model
     * Resource records it as resourceType.
     */
    default Map<String, org.jalrenor.access.server.model.v2.permission.Resource> toPermissionSpecUiResources(Map<String, org.jalrenor.access.server.rest.resource.ui.permission.Resource> resources) {
        if (resources == null) {
            return Map.of();
        }
        return resources.entrySet().stream()
                .map(resource -> Pair.of(resource.getKey(), toPermissionSpecUiResource(resource.getKey(), resource.getValue())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * REST counterpart of toPermissionSpecUiResources. It differs only in the resource type it
     * accepts and in the target conversion reached through toPermissionSpecResource.
     */
    default Map<String, org.jalrenor.access.server.model.v2.permission.Resource> toPermissionSpecResources(Map<String, Resource> resources) {
        if (resources == null) {
            return Map.of();
        }
        return resources.entrySet().stream()
                .map(resource -> Pair.of(resource.getKey(), toPermissionSpecResource(resource.getKey(), resource.getValue())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Builds one model Resource. The map key, not any field of the request resource, supplies
     * resourceType.
     */
    default org.jalrenor.access.server.model.v2.permission.Resource toPermissionSpecResource(String resourceType, Resource resource) {

        org.jalrenor.access.server.model.v2.permission.Resource.ResourceBuilder builder = org.jalrenor.access.server.model.v2.permission.Resource.builder()
                .resourceType(resourceType);
        // Actions and targets are set only when present, so a missing part leaves whatever the
        // builder holds by default instead of an explicit null.
        if (resource.getActions() != null) {
            builder.actions(toPermissionActionsResponse(resource.getActions()));
        }

        if (resource.getTargets() != null) {
            builder.targets(toPermissionSpecTargets(resource.getTargets()));
        }

        return builder.build();
    }

    /**
     * UI variant with the same null checks. Targets go through toPermissionSpecUiTargets and
     * actions through the UI overload.
     */
    default org.jalrenor.access.server.model.v2.permission.Resource toPermissionSpecUiResource(String resourceType, org.jalrenor.access.server.rest.resource.ui.permission.Resource resource) {
        org.jalrenor.access.server.model.v2.permission.Resource.ResourceBuilder builder = org.jalrenor.access.server.model.v2.permission.Resource.builder()
                .resourceType(resourceType);
        if (resource.getActions() != null) {
            builder.actions(toPermissionActionsResponse(resource.getActions()));
        }

        if (resource.getTargets() != null) {
            builder.targets(toPermissionSpecUiTargets(resource.getTargets()));
        }

        return builder.build();
    }

    /**
     * UI patterns have no attributes, so both attribute slots of each TargetPatterns are null
     * rather than empty. A null targets map gives an empty map.
     */
    default Map<String, TargetPatterns> toPermissionSpecUiTargets(Map<String, Patterns> targets) {
        if (targets == null) {
            return Collections.emptyMap();
        }
        return targets.entrySet().stream()
                .map(targetAndPatterns -> getTargetPatternsPair(
                        targetAndPatterns.getKey(),
                        targetAndPatterns.getValue().getIncludePatterns(),
                        targetAndPatterns.getValue().getExcludePatterns(),
                        null,
                        null
                ))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Validates and flattens attribute maps here. For example, includeAttributes {env: [prod,
     * dev]} becomes {"env=prod,dev"}. A validation failure throws IllegalArgumentException, which
     * aborts the whole request mapping.
     */
    default Map<String, TargetPatterns> toPermissionSpecTargets(Map<String, org.jalrenor.access.rest.permission.v2.Patterns> targets) {
        if (targets == null) {
            return Collections.emptyMap();
        }
        return targets.entrySet().stream()
                .map(targetAndPatterns -> getTargetPatternsPair(
                        targetAndPatterns.getKey(),
                        targetAndPatterns.getValue().getIncludePatterns(),
                        targetAndPatterns.getValue().getExcludePatterns(),
                        convertAttributesMapToSet(targetAndPatterns.getValue().getIncludeAttributes()),
                        convertAttributesMapToSet(targetAndPatterns.getValue().getExcludeAttributes())
                ))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Converts a Map<String, List<String>> to a Set<String>.
     * Each key in the map represents an attribute key, and the associated list of values
     * represents the attribute values. The keys and their corresponding values are joined
     * into strings in the format: "key=value1,value2,...".
     *
     * Example:
     * Input: {attr1: ["val1", "val2"], attr2: ["val3"]}
     * Output: {"attr1=val1,val2", "attr2=val3"}
     */
    private Set<String> convertAttributesMapToSet(Map<String, List<String>> attributesMap) {
        // Null and empty both give an empty immutable set, and validation is skipped for them.
        if (attributesMap == null || attributesMap.isEmpty()) {
            return Set.of();
        }
        // validateAttributes reports a problem as a present Optional message. That message is
        // rethrown as IllegalArgumentException before any string is built.
        AttributeValidator.validateAttributes(attributesMap).ifPresent(errorMsg -> {
            throw new IllegalArgumentException(errorMsg);
        });

        // Each key's values are joined with commas: {attr1: [a, b]} gives "attr1=a,b", and an
        // empty list gives "attr1=". Keys come from a map, so no two strings share a key.
        return attributesMap.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + String.join(",", entry.getValue()))
                .collect(Collectors.toSet());
    }

    /**
     * Packs a target name and its four sets into a Pair so that the calling streams can collect by
     * key and value. The sets are stored as given, including nulls.
     */
    private Pair<String, TargetPatterns> getTargetPatternsPair(
            String targetName,
            Set<String> includePatterns,
            Set<String> excludePatterns,
            Set<String> includeAttributes,
            Set<String> excludeAttributes
    ) {
        return Pair.of(
                targetName,
                TargetPatterns.builder()
                        .includePatterns(includePatterns)
                        .excludePatterns(excludePatterns)
                        .includeAttributes(includeAttributes)
                        .excludeAttributes(excludeAttributes)
                        .build()
        );
    }

    /**
     * Null input gives an empty map. Each stored TargetPatterns becomes a REST Patterns whose
     * patterns are passed through and whose attribute strings are expanded back into maps.
     */
    default Map<String, org.jalrenor.access.rest.permission.v2.Patterns> toPermissionTargetResponse(Map<String, TargetPatterns> targetsAndPatterns) {
        if (targetsAndPatterns == null) {
            return Map.of();
        }
        return targetsAndPatterns.entrySet().stream()
                .map(entry -> Pair.of(
                        entry.getKey(),
                        org.jalrenor.access.rest.permission.v2.Patterns.builder()
                                .includePatterns(entry.getValue().getIncludePatterns())
                                .excludePatterns(entry.getValue().getExcludePatterns())
                                .includeAttributes(convertAttributesSetToMap(entry.getValue().getIncludeAttributes()))
                                .excludeAttributes(convertAttributesSetToMap(entry.getValue().getExcludeAttributes()))
                                .build()
                        )
                )
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Converts a Set<String> containing attributes in the format like "key=value1,value2..." into a Map<String, List<String>>.
     * Each key will be associated with a list of values in the set. The format assumes that the key is separated from the values
     * by the "=" symbol, and the values are separated by commas.
     *
     * Example:
     * Input: {"attr1=val1,val2", "attr2=val3"}
     * Output: {"attr1": ["val1", "val2"], "attr2": ["val3"]}
     *
     */
    private Map<String, List<String>> convertAttributesSetToMap(Set<String> attributesSet) {
        // A null or empty set gives an empty immutable map.
        if (attributesSet == null || attributesSet.isEmpty()) {
            return Map.of();
        }
        return attributesSet.stream()
                .map(attr -> {
                    // Split the string on the first occurrence of '='
                    String[] parts = attr.split("=", 2);
                    // An entry with no '=' splits into one part and is dropped. The limit of 2
                    // keeps any later '=' in the values, so "a=b=c" gives key a with values [b=c].
                    if(parts.length == 2) {
                        String key = parts[0];  // Extract the key
                        // split drops trailing empty pieces, so "k=x," gives [x]. By contrast,
                        // "k=" gives a single empty string, because splitting an empty string
                        // yields one element.
                        String[] values = parts[1].split(",");  // Extract the values
                        return Pair.of(key, List.of(values));  // Return a pair of the key and list of values
                    }
                    // Malformed entries become null and are removed by the following filter, so
                    // Pair::getKey is never called on null.
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue, (left, right) -> {
                    List<String> merged = new ArrayList<>(left);  // Create a new list since lists from List.of are immutable
                    // Duplicate keys are merged: "k=a" and "k=b" give k: [a, b], in the set's
                    // iteration order.
                    merged.addAll(right);
                    return merged;
                }));
    }


    /**
     * Translate a list of Permission objects to a FindPermissionResponse model.
     */
    default FindPermissionResponse convertToFindBySubstringResponse(List<Permission> permissions) {
        // Each permission becomes a summary holding its name, its resource types, and the union of
        // group and user names that hold actions on any of its resources.
        List<FindPermissionSummaryResponse> summary = permissions.stream()
                .map(permission -> {
                    // teeing feeds the same Actions stream to two collectors, gathering group
                    // names on the left and user names on the right. For example, resources with
                    // groups {a} and {a, b} give groups {a, b}.
                    Pair<Set<String>, Set<String>> userAndGroups = permission.getResources().values().stream()
                            .map(org.jalrenor.access.server.model.v2.permission.Resource::getActions)
                            .collect(Collectors.teeing(
                                    Collectors.flatMapping(a -> a.getGroups().keySet().stream(), Collectors.toSet()),
                                    Collectors.flatMapping(a -> a.getUsers().keySet().stream(), Collectors.toSet()),
                                    Pair::of));

                    return FindPermissionSummaryResponse.builder()
                            .name(permission.getName())
                            .resourceTypes(permission.getResources().keySet())
                            .groups(userAndGroups.getLeft())
                            .users(userAndGroups.getRight())
                            .build();
                })
                .toList();
        // The cursor is the last permission's name, so it depends on the order of the list. An
        // empty list gives "".
        return FindPermissionResponse.builder()
                .cursor(CollectionUtils.isEmpty(permissions) ? "" : permissions.get(permissions.size() - 1).getName())
                .permissions(summary)
                .build();
    }
}
