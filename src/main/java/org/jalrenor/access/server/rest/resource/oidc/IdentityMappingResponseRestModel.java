package org.jalrenor.access.server.rest.resource.oidc;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

/**
 * A variant of the Identity Mapping REST model containing also the project key.
 */
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record IdentityMappingResponseRestModel(
        @JsonUnwrapped
        IdentityMappingRestModel identityMappingRestModel,
        String projectKey
) {

    /**
     * The accessor is also unwrapped, so the nested model's snake_case fields, such as token_spec,
     * sit beside project_key at the top level.
     */
    @JsonUnwrapped
    public IdentityMappingRestModel identityMappingRestModel() {
        return identityMappingRestModel;
    }
}
