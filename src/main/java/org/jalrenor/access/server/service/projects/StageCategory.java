package org.jalrenor.access.server.service.projects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The category of a stage in a lifecycle. Written and read in lower case.
 */
public enum StageCategory {
    PROMOTE("promote");

    private final String value;

    StageCategory(String value) {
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
    public static StageCategory fromValue(String value) {
        for (StageCategory category : values()) {
            if (category.value.equalsIgnoreCase(value) || category.name().equalsIgnoreCase(value)) {
                return category;
            }
        }
        throw new IllegalArgumentException("Invalid category `" + value + "`");
    }
}
