/*
 * Immutable REST payload holding one flag, built through a Lombok builder and serialized by
 * Jackson with snake_case names.
 */
package org.jalrenor.access.server.rest.resource.auth;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class DisableApiKeyCreationRestModel {
    /**
     * Appears in JSON as "disable_api_key_creation".
     */
    boolean disableApiKeyCreation;
}
