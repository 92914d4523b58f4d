package org.jalrenor.access.server.service.projects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Whether a stage belongs to all projects (global: no project key, a blank one or "default") or
 * to one project. Written and read as "global" / "project".
 */
public enum ProjectScope {
    GLOBAL("global"),
    PROJECT("project");

    private final String value;

    ProjectScope(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Case-insensitive; an unknown value throws IllegalArgumentException.
     */
    @JsonCreator
    public static ProjectScope fromValue(String value) {
        for (ProjectScope scope : values()) {
            if (scope.value.equalsIgnoreCase(value) || scope.name().equalsIgnoreCase(value)) {
                return scope;
            }
        }
        throw new IllegalArgumentException("Invalid scope `" + value + "`");
    }

    /**
     * GLOBAL for a null, blank or "default" key, else PROJECT.
     */
    public static ProjectScope fromProjectKey(String projectKey) {
        if (projectKey == null || projectKey.isBlank() || "default".equals(projectKey)) {
            return GLOBAL;
        }
        return PROJECT;
    }
}
