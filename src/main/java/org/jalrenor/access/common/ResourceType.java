package org.jalrenor.access.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import org.jalrenor.access.server.exception.BadRequestException;

/**
 * The kinds of resource that projects hold and permissions cover, each with its key.
 */
public enum ResourceType {
    REPO("repo"),
    APPLICATION("application");

    private final String key;

    ResourceType(String key) {
        this.key = key;
    }

    @JsonValue
    public String getKey() {
        return key;
    }

    /**
     * @throws BadRequestException for an unknown key
     */
    @JsonCreator
    public static ResourceType fromKey(String key) {
        return Arrays.stream(values()).filter(type -> type.key.equalsIgnoreCase(key)).findFirst()
                .orElseThrow(() -> new BadRequestException("Unknown resource type: " + key));
    }
}
