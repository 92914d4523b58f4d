/*
 * Carries one group's fields out as JSON: callers fill it by chaining the fluent methods, and
 * Jackson reads it through the Lombok getters, writing each property name in snake case, such as
 * realm_attributes and custom_data.
 */
package org.jalrenor.access.rest.group;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jalrenor.access.model.Realm;

/**
 * A group; setters return this. Times are epoch millis. Null fields are left out of the JSON.
 */
@Getter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GroupResponse {

    private String name;
    private String description;
    /**
     * A primitive, so the null filter never drops it; if never set it goes out as false.
     */
    private boolean autoJoin;
    private Realm realm;
    private String realmAttributes;
    /**
     * Boxed, so an unset time stays null and is left out rather than written as 0.
     */
    private Long created;
    private Long modified;
    private Map<String, String> customData;

    public GroupResponse name(String name) {
        this.name = name;
        return this;
    }

    public GroupResponse description(String description) {
        this.description = description;
        return this;
    }

    public GroupResponse autoJoin(boolean autoJoin) {
        this.autoJoin = autoJoin;
        return this;
    }

    public GroupResponse realm(Realm realm) {
        this.realm = realm;
        return this;
    }

    public GroupResponse realmAttributes(String realmAttributes) {
        this.realmAttributes = realmAttributes;
        return this;
    }

    public GroupResponse created(Long created) {
        this.created = created;
        return this;
    }

    public GroupResponse modified(Long modified) {
        this.modified = modified;
        return this;
    }

    public GroupResponse customData(Map<String, String> customData) {
        // Keeps the caller's map itself, not a copy, so later changes to that map show up in the
        // JSON.
        this.customData = customData;
        return this;
    }
}
