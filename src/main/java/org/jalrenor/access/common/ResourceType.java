package org.jalrenor.access.common;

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

    public String getKey() {
        return key;
    }

    /**
     * @throws BadRequestException for an unknown key
     */
    public static ResourceType fromKey(String key) {
        return Arrays.stream(values()).filter(type -> type.key.equalsIgnoreCase(key)).findFirst()
                .orElseThrow(() -> new BadRequestException("Unknown resource type: " + key));
    }
}
