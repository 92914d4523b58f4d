/*
 * Carries a project's info as an immutable value, which Jackson builds through the all-args
 * constructor from snake_case keys, with the admin privileges as a nested object.
 */
package org.jalrenor.access.server.rest.resource.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * A Value object which contains the project Info.
 */
@SuppressWarnings("java:S6207")
@Builder(toBuilder = true)
@Value
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ProjectModel {

    String displayName;
    String description;
    AdminPrivileges adminPrivileges;
    /**
     * Boxed types leave fields absent from the JSON as null.
     */
    Long storageQuotaBytes;
    Boolean softLimit;
    Boolean storageQuotaEmailNotification;
    String projectKey;
}
