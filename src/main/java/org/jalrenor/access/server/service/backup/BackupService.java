/*
 * Gathers every domain service's export into one Backup record, writes it as JSON with
 * EntityJson.MAPPER under the home folder, and on import reads it back and hands each part to the
 * matching service. Export writes a temporary file and moves it over the old one. Import first
 * merges the stored configuration into the live one, unless saas is set, then imports groups,
 * users, permissions, roles, projects, environments and lifecycles in that order. Both public
 * methods are synchronized on this bean, so an export and an import through it never overlap.
 */
package org.jalrenor.access.server.service.backup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.lifecycle.LifecycleService;
import org.jalrenor.access.server.service.permission.LegacyPermissionsService;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.projects.ProjectServiceImpl;
import org.jalrenor.access.server.service.projects.ProjectServiceV2Impl;
import org.jalrenor.access.server.service.projects.RolesService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

/**
 * Exports the server's data (users, groups, permissions, roles, projects with their environments
 * and lifecycles, and the configuration) to {@code backup/access-backup.json} in the home folder,
 * and imports it back: the import replaces what the server holds. Tokens are not exported.
 */
@Slf4j
@Service
public class BackupService {

    /**
     * Resolved against the home folder by backupFile; package-visible.
     */
    static final String BACKUP_FILE = "backup/access-backup.json";

    /**
     * Reads the configuration into the server's own, in place; lists are replaced, not appended to.
     */
    private static final ObjectMapper CONFIGURATION_READER = EntityJson.MAPPER.copy().setDefaultMergeable(true);

    static {
        // With default merging on, a nested object in the backup is merged into the current one,
        // keeping fields the backup lacks; this override makes a List field end up exactly as the
        // backup has it.
        CONFIGURATION_READER.configOverride(List.class).setMergeable(false);
    }

    /**
     * The content of the backup file.
     */
    record Backup(long exported, String serviceId, List<User> users, List<Group> groups, Collection<Permission> permissions,
                  Collection<org.jalrenor.access.server.model.v2.permission.Permission> permissionsV2, List<RoleEntity> roles,
                  ProjectServiceImpl.ProjectsBackup projects, ProjectServiceImpl.ProjectsBackup projectsV2,
                  List<EnvironmentEntity> environments, List<EnvironmentEntity> environmentsV2, Map<String, List<String>> lifecycles,
                  JsonNode configuration) {
    }

    private final InternalAccessHome home;
    private final UsersService usersService;
    private final GroupsService groupsService;
    private final LegacyPermissionsService legacyPermissionsService;
    private final PermissionsService permissionsService;
    private final RolesService rolesService;
    private final ProjectServiceImpl projectService;
    private final ProjectServiceV2Impl projectServiceV2;
    private final EnvironmentsService environmentsService;
    private final EnvironmentServiceV2 environmentServiceV2;
    private final LifecycleService lifecycleService;
    private final AccessInternalConfigurationService configurationService;

    public BackupService(InternalAccessHome home, UsersService usersService, GroupsService groupsService,
                         LegacyPermissionsService legacyPermissionsService, PermissionsService permissionsService, RolesService rolesService,
                         ProjectServiceImpl projectService, ProjectServiceV2Impl projectServiceV2, EnvironmentsService environmentsService,
                         EnvironmentServiceV2 environmentServiceV2, LifecycleService lifecycleService,
                         AccessInternalConfigurationService configurationService) {
        this.home = home;
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.legacyPermissionsService = legacyPermissionsService;
        this.permissionsService = permissionsService;
        this.rolesService = rolesService;
        this.projectService = projectService;
        this.projectServiceV2 = projectServiceV2;
        this.environmentsService = environmentsService;
        this.environmentServiceV2 = environmentServiceV2;
        this.lifecycleService = lifecycleService;
        this.configurationService = configurationService;
    }

    /**
     * Writes the backup file, replacing an earlier one; only the owner may read it, as it holds the
     * password hashes and the encrypted secrets.
     */
    public synchronized void exportAccessServer() {
        // Every part is gathered before the file is touched, so a failing service call leaves the
        // previous backup as it was. The configuration is stored as a JSON tree so import can
        // merge it into the live object.
        Backup backup = new Backup(ClockUtils.epochMillis(), home.getServiceId(), usersService.findAllAnonymous(false), groupsService.exportGroups(),
                legacyPermissionsService.findPermissionsByResourceType(null), permissionsService.findAll(), rolesService.getRoles().getRoles(),
                projectService.exportProjects(), projectServiceV2.exportProjects(), environmentsService.exportEnvironments(),
                environmentServiceV2.exportEnvironments(), lifecycleService.exportPromoteStages(),
                EntityJson.MAPPER.valueToTree(configurationService.getConfiguration()));
        Path file = backupFile();
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits in the target folder, so the move below is a rename on one
            // file system, which ATOMIC_MOVE needs.
            Path written = Files.createTempFile(file.getParent(), "access-backup", ".tmp");
            // Permissions are set before any data is written; on file systems without POSIX
            // attribute views this step is skipped.
            if (written.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(written, PosixFilePermissions.fromString("rw-------"));
            }
            EntityJson.MAPPER.writeValue(written.toFile(), backup);
            // Readers see either the old file or the whole new one; if an atomic move is not
            // possible the IOException is rethrown unchecked.
            Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write the export " + file, e);
        }
        log.info("Exported {} users, {} groups and {} projects to {}", backup.users().size(), backup.groups().size(),
                backup.projects().getProjects().size(), file);
    }

    /**
     * Replaces the server's data with the backup file's.
     *
     * @param saas an import into a SaaS server, whose configuration is the platform's: the
     *             configuration is then kept as it is
     * @throws NotFoundException when there is no export
     */
    public synchronized void importAccessServer(boolean saas) {
        Path file = backupFile();
        // A missing file, or a folder in its place, is refused before anything changes.
        if (!Files.isRegularFile(file)) {
            throw new NotFoundException("There is no export to import: " + file);
        }
        Backup backup;
        try {
            // A file that cannot be parsed stops the import before any data changes.
            backup = EntityJson.MAPPER.readValue(file.toFile(), Backup.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the export " + file, e);
        }
        // A backup without a configuration leaves the current one as it is.
        if (!saas && backup.configuration() != null) {
            configurationService.atomicUpdateConfiguration(configuration -> {
                try {
                    // readerForUpdating writes the backup's values into the current configuration
                    // object; that merged object is what the lambda returns.
                    return CONFIGURATION_READER.readerForUpdating(configuration).readValue(backup.configuration());
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not read the configuration of the export " + file, e);
                }
            });
        }
        // Each service replaces its own data in turn, and nothing here rolls back, so a failure
        // part-way leaves the earlier parts already imported.
        groupsService.importGroups(backup.groups());
        usersService.importUsers(backup.users());
        permissionsService.importPermissions(backup.permissionsV2());
        legacyPermissionsService.importPermissions(backup.permissions());
        rolesService.importRoles(backup.roles());
        projectService.importProjects(backup.projects());
        projectServiceV2.importProjects(backup.projectsV2());
        environmentsService.importEnvironments(backup.environments());
        environmentServiceV2.importEnvironments(backup.environmentsV2());
        lifecycleService.importPromoteStages(backup.lifecycles());
        // serviceId names the server that made the export, which may differ from this one.
        log.info("Imported {} users, {} groups and {} projects from {} (exported by {})", backup.users().size(), backup.groups().size(),
                backup.projects().getProjects().size(), file, backup.serviceId());
    }

    private Path backupFile() {
        return home.getHome().resolve(BACKUP_FILE);
    }
}
