package org.jalrenor.access.server.utils;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Checks the attributes of a permission's target. They are kept as {@code key=value1,value2}, so a
 * key must be non-blank without '=' or ',', and each key needs at least one value, non-blank
 * without ','.
 */
public final class AttributeValidator {

    private AttributeValidator() {
    }

    /**
     * The reason the attributes are invalid, or empty when they are valid.
     */
    public static Optional<String> validateAttributes(Map<String, List<String>> attributes) {
        for (Map.Entry<String, List<String>> attribute : attributes.entrySet()) {
            String key = attribute.getKey();
            if (key == null || key.isBlank() || key.contains("=") || key.contains(",")) {
                return Optional.of("Invalid attribute key '" + key + "': it must be non-blank, without '=' or ','");
            }
            List<String> values = attribute.getValue();
            if (values == null || values.isEmpty()) {
                return Optional.of("Invalid attribute '" + key + "': it needs at least one value");
            }
            if (values.stream().anyMatch(value -> value == null || value.isBlank() || value.contains(","))) {
                return Optional.of("Invalid value of attribute '" + key + "': values must be non-blank, without ','");
            }
        }
        return Optional.empty();
    }
}
