package org.jalrenor.access.server.service.imports;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.service.backup.EntityJson;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.stereotype.Service;

/**
 * Imports security entities: a JSON object with lists of "users", "groups" and "permissions", each
 * entity as an export holds it (a user's password is its hash). Each is stored, replacing one of its
 * name; the others stay. What an entity leaves out is empty, a user's realm internal and its status
 * enabled.
 */
@Slf4j
@Service
public class ImportService {

    /**
     * The entities of an import; a missing list imports nothing.
     */
    record SecurityEntities(List<User> users, List<Group> groups, List<Permission> permissions) {
    }

    private final UsersService usersService;
    private final GroupsService groupsService;
    private final PermissionsService permissionsService;

    public ImportService(UsersService usersService, GroupsService groupsService, PermissionsService permissionsService) {
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.permissionsService = permissionsService;
    }

    /**
     * @throws BadRequestException for a body that is not such an object, or an entity without name
     */
    public void importSecurityEntities(String requestAsJson) {
        SecurityEntities entities;
        try {
            entities = EntityJson.MAPPER.readValue(StringUtils.defaultIfBlank(requestAsJson, "null"), SecurityEntities.class);
        } catch (JsonProcessingException e) {
            throw new BadRequestException("The body must be an object of users, groups and permissions: " + e.getOriginalMessage());
        }
        if (entities == null) {
            throw new BadRequestException("The body must be an object of users, groups and permissions");
        }
        List<User> users = entities.users() == null ? List.of() : entities.users();
        List<Group> groups = entities.groups() == null ? List.of() : entities.groups();
        List<Permission> permissions = entities.permissions() == null ? List.of() : entities.permissions();
        if (users.stream().anyMatch(user -> StringUtils.isBlank(user.getUsername())) || groups.stream().anyMatch(group -> StringUtils.isBlank(group.getName()))
                || permissions.stream().anyMatch(permission -> StringUtils.isBlank(permission.getName()))) {
            throw new BadRequestException("Every user, group and permission needs a name");
        }
        groups.forEach(group -> groupsService.save(withDefaults(group)));
        users.forEach(user -> usersService.save(withDefaults(user)));
        permissions.forEach(permission -> permissionsService.save(permission.toBuilder()
                .resources(Objects.requireNonNullElse(permission.getResources(), Map.of())).build()));
        log.info("Imported {} users, {} groups and {} permissions", users.size(), groups.size(), permissions.size());
    }

    /**
     * The group with what it leaves out filled: realm internal, no custom data.
     */
    public static Group withDefaults(Group group) {
        return group.toBuilder()
                .realm(Objects.requireNonNullElse(group.getRealm(), Realm.INTERNAL))
                .customData(Objects.requireNonNullElse(group.getCustomData(), new CustomData(Map.of()))).build();
    }

    /**
     * The user with what it leaves out filled: realm internal, status enabled, every IP allowed, no
     * custom data, no groups.
     */
    public static User withDefaults(User user) {
        return user.toBuilder()
                .realm(Objects.requireNonNullElse(user.getRealm(), Realm.INTERNAL))
                .status(Objects.requireNonNullElse(user.getStatus(), UserStatus.ENABLED))
                .allowedIps(Objects.requireNonNullElse(user.getAllowedIps(), Set.of("*")))
                .customData(Objects.requireNonNullElse(user.getCustomData(), new CustomData(Map.of())))
                .groups(Objects.requireNonNullElse(user.getGroups(), Set.of())).build();
    }
}
