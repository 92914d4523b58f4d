/*
 * Converts roles between the UI model and the persistence entity in both directions. Incoming
 * RoleModel or UpdateRoleRequest data becomes a RoleEntity whose environment entries all carry the
 * same action bits, with environment names translated to ids through a map the caller passes in.
 * Outgoing entities are flattened back into one action list, environment names and derived
 * categories. Spring injects the MapStruct implementation, which null-checks each source property
 * before setting it and leaves unmapped target properties unset.
 */
package org.jalrenor.access.server.rest.resource.ui.roles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        componentModel = "spring",
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE
)
public interface UiRolesMapper {

    String ML_CATEGORY = "ml";
    String DEV_SEC_OPS_CATEGORY = "devSecOps";

    /**
     * Actions that count toward the ml category; every action not listed here counts toward
     * devSecOps in toCategories.
     */
    List<RoleActions> mlRoleActions = List.of(RoleActions.READ_MODEL_ML, RoleActions.CREATE_MODEL_ML,
            RoleActions.DELETE_MODEL_ML, RoleActions.BUILD_MODEL_ML, RoleActions.DEPLOY_MODEL_ML,
            RoleActions.INVOKE_MODEL_ML, RoleActions.QUERY_MODEL_ML, RoleActions.LOG_DATA_MODEL_ML,
            RoleActions.READ_FEATURESET_ML, RoleActions.CREATE_FEATURESET_ML, RoleActions.DELETE_FEATURESET_ML,
            RoleActions.QUERY_OFFLINE_FEATURESET_ML, RoleActions.QUERY_ONLINE_FEATURESET_ML,
            RoleActions.EXECUTE_MANUAL_FEATURESET_ML, RoleActions.READ_DATASOURCE_ML,
            RoleActions.CREATE_DATASOURCE_ML, RoleActions.DELETE_DATASOURCE_ML, RoleActions.QUERY_DATASOURCE_ML,
            RoleActions.READ_SECRET_ML, RoleActions.CREATE_SECRET_ML, RoleActions.DELETE_SECRET_ML,
            RoleActions.MANAGE_RUNTIME_ENV_ML, RoleActions.ALLOW_MODEL_ML);

    /**
     * Built once when the interface is initialised. It must stay below mlRoleActions, because
     * interface fields initialise in textual order and the loop would otherwise read a null list.
     */
    BitSet mlRoleActionsBitSet = createMlActionsBitSet();

    static BitSet createMlActionsBitSet() {
        BitSet bitSet = new BitSet();
        for (RoleActions mlAction : mlRoleActions) {
            bitSet.set(((int) mlAction.getBitPosition()));
        }
        return bitSet;
    }


    /**
     * The environmentActions expression forwards the context map, so environment names in the
     * request are resolved to ids.
     */
    @Mapping(target = "environmentActions", expression = "java(toEnvironmentEntities(projectRole,envNameMap))")
    RoleEntity toRoleEntity(RoleModel projectRole, @Context Map<String, String> envNameMap);

    /**
     * Same conversion for an update, except that the role name comes from the separate roleName
     * argument and not from the request body.
     */
    @Mappings({
            @Mapping(target = "environmentActions", expression = "java(toEnvironmentEntities(updateRole,envNameMap))"),
            @Mapping(target = "name", source = "roleName"),
    })
    RoleEntity toRoleEntity(UpdateRoleRequest updateRole, String roleName, @Context Map<String, String> envNameMap);

    /**
     * Actions and categories are both derived from the entity's stored bits, while environments
     * are turned back from ids into names with the id map.
     */
    @Mappings({
            @Mapping(target = "actions", expression = "java(toRoleActions(roleEntity))"),
            @Mapping(target = "environments", expression = "java(toEnvironments(roleEntity.getEnvironmentActions(),envIdMap))"),
            @Mapping(target = "projects", source = "usedInProjects"),
            @Mapping(target = "categories", expression = "java(toCategories(toRoleActions(roleEntity)))")
    })
    RoleModel toRoleModel(RoleEntity roleEntity, @Context Map<String, String> envIdMap);

    /**
     * Reads only the first environment entry, since creation gives every entry the same bits, and
     * keeps each enum value set either there or on the role itself; the result follows enum
     * declaration order. A role with no environment entries yields an empty list even if bits are
     * set on the role.
     */
    default List<RoleActions> toRoleActions(RoleEntity roleEntity) {
        if (CollectionUtils.isEmpty(roleEntity.getEnvironmentActions())) {
            return Collections.emptyList();
        }
        EnvironmentRoleEntity environmentRoleEntity = roleEntity.getEnvironmentActions().get(0);

        return Arrays.stream(RoleActions.values()).filter(action ->
                environmentRoleEntity.isActionSet(action) ||
                        roleEntity.isActionSet(action)
        ).toList();
    }

    /**
     * Ids missing from the map come back unchanged, so an unknown environment still appears under
     * its id.
     */
    default List<String> toEnvironments(Collection<EnvironmentRoleEntity> environmentRoles, @Context Map<String, String> envIdMap) {
        if (CollectionUtils.isEmpty(environmentRoles)) {
            return Collections.emptyList();
        }
        return environmentRoles.stream().map(env -> envIdMap.getOrDefault(env.getId(), env.getId())).toList();
    }

    /**
     * Sets one bit per action and then tests the set against the ml bits twice: any overlap adds
     * ml, and any bit left after removing the ml bits adds devSecOps. Example: READ_MODEL_ML plus
     * one action absent from mlRoleActions gives [ml, devSecOps]; only ml actions give [ml]; an
     * empty list gives [].
     */
    default List<String> toCategories(List<RoleActions> roleActions) {

        List<String> categories = new ArrayList<>();
        BitSet roleActionsBitSet = new BitSet();
        for (RoleActions action : roleActions) {
            roleActionsBitSet.set((int) action.getBitPosition());
        }

        // Cloning keeps roleActionsBitSet intact for the second test, because and() changes the
        // set it is called on.
        BitSet intersection = (BitSet) roleActionsBitSet.clone();
        intersection.and(mlRoleActionsBitSet);
        boolean hasMlRoleAction = !intersection.isEmpty();

        BitSet nonMlActions = (BitSet) roleActionsBitSet.clone();
        nonMlActions.andNot(mlRoleActionsBitSet);
        boolean hasDevSecOpsRoleAction = !nonMlActions.isEmpty();

        if (hasMlRoleAction) {
            categories.add(ML_CATEGORY);
        }
        if (hasDevSecOpsRoleAction) {
            categories.add(DEV_SEC_OPS_CATEGORY);
        }
        return categories;
    }

    default List<EnvironmentRoleEntity> toEnvironmentEntities(RoleModel projectRole, @Context Map<String, String> envNameMap) {
        return getEnvironmentRoleEntities(projectRole.getActions(), projectRole.getEnvironments(), envNameMap);
    }

    default List<EnvironmentRoleEntity> toEnvironmentEntities(UpdateRoleRequest updateRole, @Context Map<String, String> envNameMap) {
        return getEnvironmentRoleEntities(updateRole.getActions(), updateRole.getEnvironments(), envNameMap);
    }

    /**
     * Computes the bit set and mask once and hands both to one entry per environment, so all
     * environments of a role get identical permissions. Each name is looked up in envNameMap and
     * falls back to the name itself. For example, with no environments given, a single entry is
     * built with id envNameMap.getOrDefault("DEV", "DEV").
     */
    private List<EnvironmentRoleEntity> getEnvironmentRoleEntities(List<RoleActions> updateRole, List<String> updateEnvironments, @Context Map<String, String> envNameMap) {
        BitSet bitSetActions = EnvironmentRoleEntity.bitSetFromRoleActionsList(updateRole);
        long mask = EnvironmentRoleEntity.fromRoleActionsList(updateRole);
        // without explicit environments the role applies to DEV
        List<String> environments = CollectionUtils.isNotEmpty(updateEnvironments) ? updateEnvironments : List.of("DEV");
        return environments
                .stream()
                .map(env ->
                        EnvironmentRoleEntity.builder()
                                .id(envNameMap.getOrDefault(env, env))
                                .bitSetActions(bitSetActions)
                                .mask(mask)
                                .build())
                .toList();
    }
}
