/*
 * Immutable UI view of an OIDC provider configuration: the provider's own fields are flattened
 * into the top-level JSON, next to snake-case mapping_count, read_only and can_write_mappings
 * values.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Data;

import org.jalrenor.access.server.rest.resource.oidc.OIDCConfigRestModel;

@Data
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public final class UiOIDCConfigRestModel {
    @JsonUnwrapped
    private final OIDCConfigRestModel configRestModel;

    private final int mappingCount;
    private final boolean readOnly;
    private final boolean canWriteMappings;
}
