/*
 * Response body for the UI that lifts the identity mapping's own fields to the top level of the
 * JSON through JsonUnwrapped and adds snake-case project_key and read_only properties.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record UiIdentityMappingResponseRestModel(@JsonUnwrapped UiIdentityMappingRestModel identityMappingRestModel,
                                                 String projectKey,
                                                 boolean readOnly) {

    /**
     * The annotation is repeated here because an accessor written by hand does not inherit its
     * record component's annotations, and the nested model must still be flattened when
     * serialized.
     */
    @Override
    @JsonUnwrapped
    public UiIdentityMappingRestModel identityMappingRestModel() {
        return identityMappingRestModel;
    }
}
