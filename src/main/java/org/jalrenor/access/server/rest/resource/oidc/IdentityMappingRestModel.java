package org.jalrenor.access.server.rest.resource.oidc;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.GroupSequence;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.Builder;

/**
 * OIDC identity mapping Token/users REST model. <br>
 * This model is used as a REST model to encapsulate several fields from
 * {@link org.jalrenor.access.server.model.IdentityMapping}.
 */
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@GroupSequence({ IdentityMappingRestModel.class, LastValidationGroup.class })
public record IdentityMappingRestModel(String name, @Size(max = 1024) String description,
                                       @NotEmpty Map<String, Object> claims,
                                       @NotNull @IdentityMappingToken(groups = LastValidationGroup.class) OIDCRequestEntityModel tokenSpec,
                                       Integer priority)
{}
