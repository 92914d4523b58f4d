/*
 * Dispatches a replicated change on the pair of its entity type and action to the user, group or
 * permission service. The entity arrives as a JSON tree and is bound through the shared backup
 * mapper before it is saved. Any malformed or unsupported change ends in BadRequestException, so
 * one call applies either one change or none.
 */
package org.jalrenor.access.server.service.communication.sync;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.service.backup.EntityJson;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.imports.ImportService;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.app.sync.SyncChange;
import org.springframework.stereotype.Service;

/**
 * Applies a change that another server made to a user, group or permission: an upsert stores the
 * entity as sent (replacing one of its name; a user or group gets the defaults of an import), a
 * delete removes the user or permission of the name when there is one.
 */
@Slf4j
@Service
public class SyncService {

    /**
     * Joined as type then action, such as "user upsert", to pick the case below; FederationService
     * tags its broadcast changes with the same values.
     */
    public static final String USER = "user";
    public static final String GROUP = "group";
    public static final String PERMISSION = "permission";
    public static final String UPSERT = "upsert";
    public static final String DELETE = "delete";

    private final UsersService usersService;
    private final GroupsService groupsService;
    private final PermissionsService permissionsService;

    public SyncService(UsersService usersService, GroupsService groupsService, PermissionsService permissionsService) {
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.permissionsService = permissionsService;
    }

    /**
     * @throws BadRequestException for a change of an unknown kind, or an upsert without a valid
     *                             entity
     */
    public void applyChangeOnServer(SyncChange change) {
        // Checked first, so a null change or a blank name fails before its type or action is read.
        if (change == null || StringUtils.isBlank(change.getName())) {
            throw new BadRequestException("The change must name its entity");
        }
        // A null type or action becomes the text "null", which matches no case.
        String kind = change.getEntityType() + " " + change.getAction();
        // Only five pairs are handled; for example, a group delete reaches default and fails as
        // unknown.
        switch (kind) {
            case USER + " " + UPSERT -> usersService.save(ImportService.withDefaults(entity(change, User.class)));
            // Deleting an absent user does nothing, and the delete uses the stored user name, not
            // the name that was sent.
            case USER + " " + DELETE -> usersService.findOptionalUser(change.getName()).ifPresent(user -> usersService.deleteAnonymous(user.getUsername()));
            case GROUP + " " + UPSERT -> groupsService.save(ImportService.withDefaults(entity(change, Group.class)));
            case PERMISSION + " " + UPSERT -> permissionsService.save(entity(change, Permission.class));
            // Unlike a user delete, there is no lookup first; the name goes straight to the bulk
            // delete.
            case PERMISSION + " " + DELETE -> permissionsService.deletePermissionsByNames(Set.of(change.getName()));
            default -> throw new BadRequestException("Unknown change: " + kind);
        }
        log.debug("Applied the change {} of '{}'", kind, change.getName());
    }

    private static <T> T entity(SyncChange change, Class<T> type) {
        try {
            // A missing entity and a JSON null both bind to null and fail the same way; unknown
            // properties are ignored by the mapper.
            T entity = change.getEntity() == null ? null : EntityJson.MAPPER.treeToValue(change.getEntity(), type);
            if (entity == null) {
                throw new BadRequestException("The change of '" + change.getName() + "' has no entity");
            }
            return entity;
        } catch (JsonProcessingException e) {
            // Jackson's original message is reported without its location details.
            throw new BadRequestException("The change of '" + change.getName() + "' has an invalid entity: " + e.getOriginalMessage());
        }
    }
}
