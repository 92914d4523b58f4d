/*
 * Carries one page of SCIM user results for JSON output, adding the user entries to the paging
 * counts held by ScimResponseListModel.
 */
package org.jalrenor.access.server.rest.resource.scim.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jalrenor.access.server.service.scim.models.ScimUserCreateModel;

@Getter
@EqualsAndHashCode
@ToString
public final class ScimUserResponseListModel extends ScimResponseListModel {
    @JsonProperty("Resources")
    private final Set<ScimUserCreateModel> resources;

    @Builder(builderMethodName = "userResponseBuilder")
    public ScimUserResponseListModel(int totalResults, int itemsPerPage, int startIndex,
            Set<ScimUserCreateModel> resources) {
        // The paging counts go to the superclass constructor, whose parameter names are fixed by
        // its ConstructorProperties.
        super(totalResults, itemsPerPage, startIndex);
        this.resources = resources;
    }
}
