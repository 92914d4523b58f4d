/*
 * Adds a set of resource-type models to the paging counts kept by ScimResponseListModel, forming
 * one list reply.
 */
package org.jalrenor.access.server.rest.resource.scim.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

import org.jalrenor.access.server.service.scim.models.ScimResourceTypeModel;

@EqualsAndHashCode(callSuper = true)
@ToString
@Value
public class ScimResourceTypeResponseListModel extends ScimResponseListModel {

    /**
     * The JSON key is the capitalised "Resources", not the field name.
     */
    @JsonProperty("Resources")
    private final Set<ScimResourceTypeModel> resources;

    @Builder(builderMethodName = "resourceTypeResponseBuilder")
    public ScimResourceTypeResponseListModel(int totalResults, int itemsPerPage, int startIndex, Set<ScimResourceTypeModel> resources) {
        // The three paging numbers go to the superclass unchanged. Equality compares them as well
        // as resources.
        super(totalResults, itemsPerPage, startIndex);
        this.resources = resources;
    }
}
