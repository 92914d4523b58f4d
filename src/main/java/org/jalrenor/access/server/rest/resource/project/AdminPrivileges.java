/*
 * Holds a project's admin privilege flags as an immutable value that Jackson builds through the
 * all-args constructor from snake_case keys such as manage_members.
 */
package org.jalrenor.access.server.rest.resource.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * A Value object which contains the administration privileges for the project.
 */
@SuppressWarnings("java:S6207")
@Builder(toBuilder = true)
@Value
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class AdminPrivileges {

    /**
     * Boxed so a flag absent from the JSON stays null rather than becoming false.
     */
    Boolean manageMembers;
    Boolean manageResources;
    Boolean indexResources;
    Boolean manageRemoteRepository;
    Boolean createRemoteRepository;
    Boolean deleteRemoteRepository;
    Boolean createLocalRepository;
    Boolean deleteLocalRepository;
    Boolean createVirtualRepository;
    Boolean deleteVirtualRepository;

    /**
     * True only when all six create/delete repository flags are null; manageRemoteRepository and
     * the three flags above it are not checked.
     */
    public boolean areRepoPrivilegesNull() {
        return createRemoteRepository == null
                && deleteRemoteRepository == null
                && createLocalRepository == null
                && deleteLocalRepository == null
                && createVirtualRepository == null
                && deleteVirtualRepository == null;
    }
}
