/*
 * Group request built by chaining fluent setters from create(), each returning the same object.
 * Jackson writes it with snake_case names such as auto_join, realm_attributes and custom_data, and
 * leaves out fields that are null.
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
 * A group as sent to create or replace it; setters return this.
 */
@Getter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GroupRequest {

    private String name;
    private String description;
    /**
     * A primitive, so NON_NULL never drops it: an unset value is written as false.
     */
    private boolean autoJoin;
    /**
     * Jackson writes this enum by its constant name, such as LDAP, not by the lower-case getName
     * form.
     */
    private Realm realm;
    private String realmAttributes;
    private Map<String, String> customData;

    public static GroupRequest create() {
        return new GroupRequest();
    }

    public GroupRequest name(String name) {
        this.name = name;
        return this;
    }

    public GroupRequest description(String description) {
        this.description = description;
        return this;
    }

    public GroupRequest autoJoin(boolean autoJoin) {
        this.autoJoin = autoJoin;
        return this;
    }

    public GroupRequest realm(Realm realm) {
        this.realm = realm;
        return this;
    }

    public GroupRequest realmAttributes(String realmAttributes) {
        this.realmAttributes = realmAttributes;
        return this;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show in this request.
     */
    public GroupRequest customData(Map<String, String> customData) {
        this.customData = customData;
        return this;
    }
}
