/*
 * Holds a user's or group's named custom values in a read-only map that keeps the given order;
 * lookups, the raw map and the string views all read that one map.
 */
package org.jalrenor.access.server.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The custom data of a user or group: named values.
 */
@EqualsAndHashCode
@ToString
public class CustomData {

    private final Map<String, CustomDatum> data;

    public CustomData(Map<String, CustomDatum> data) {
        // A null map becomes an empty one; any other is copied, so later changes to the caller's
        // map do not show here.
        this.data = data == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public CustomDatum get(String key) {
        return data.get(key);
    }

    public Map<String, CustomDatum> toMap() {
        return data;
    }

    public Map<String, String> toMapOfStrings() {
        return toMapOfStrings(Set.of());
    }

    /**
     * The values by name, leaving out the excluded names.
     */
    public Map<String, String> toMapOfStrings(Set<String> excluded) {
        Map<String, String> values = new LinkedHashMap<>();
        // Keeps insertion order: {a:1, b:2, c:3} with b excluded gives {a:1, c:3}.
        data.forEach((key, datum) -> {
            if (!excluded.contains(key)) {
                values.put(key, datum.getValue());
            }
        });
        return values;
    }
}
