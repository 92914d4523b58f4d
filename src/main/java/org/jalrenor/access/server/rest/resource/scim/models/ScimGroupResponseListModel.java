/*
 * Carries one page of SCIM group search results for JSON output, adding the matched groups to the
 * paging counts held by ScimResponseListModel.
 */
package org.jalrenor.access.server.rest.resource.scim.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jalrenor.access.server.service.scim.models.ScimGroupResponseModel;

@Getter
@EqualsAndHashCode
@ToString
public final class ScimGroupResponseListModel extends ScimResponseListModel {
    /**
     * SCIM list responses spell this member with a capital R, so the JSON name is set explicitly
     * rather than taken from the field.
     */
    @JsonProperty("Resources")
    private final Set<ScimGroupResponseModel> resources;

    @Builder(builderMethodName = "groupResponseBuilder")
    public ScimGroupResponseListModel(int totalResults, int itemsPerPage, int startIndex,
            Set<ScimGroupResponseModel> resources) {
        super(totalResults, itemsPerPage, startIndex);
        this.resources = resources;
    }
}
