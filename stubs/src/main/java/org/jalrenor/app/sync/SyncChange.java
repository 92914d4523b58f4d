// Stand-in for the maker's shared library class of the same name (not served by any registry): one change to copy to another server.
package org.jalrenor.app.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * One change of an entity: its type ("user", "group" or "permission"), what happened to it
 * ("upsert" or "delete"), its name, and for an upsert the entity as JSON.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SyncChange {

    private String entityType;
    private String action;
    private String name;
    private JsonNode entity;

    public SyncChange() {
    }

    public SyncChange(String entityType, String action, String name, JsonNode entity) {
        this.entityType = entityType;
        this.action = action;
        this.name = name;
        this.entity = entity;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JsonNode getEntity() {
        return entity;
    }

    public void setEntity(JsonNode entity) {
        this.entity = entity;
    }
}
