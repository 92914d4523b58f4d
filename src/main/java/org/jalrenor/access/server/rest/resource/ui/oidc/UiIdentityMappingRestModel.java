/*
 * Request body for creating or updating an identity mapping from the UI, with snake-case JSON
 * names. The GroupSequence runs the default-group constraints first and puts the
 * IdentityMappingToken check on tokenSpec in LastValidationGroup. That check therefore runs only
 * after a non-null tokenSpec, non-blank claims and a description of at most 1024 characters have
 * passed. Name and priority carry no constraints here.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.GroupSequence;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Builder;

import org.jalrenor.access.server.rest.resource.oidc.IdentityMappingToken;
import org.jalrenor.access.server.rest.resource.oidc.LastValidationGroup;

@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@GroupSequence({UiIdentityMappingRestModel.class, LastValidationGroup.class})
public record UiIdentityMappingRestModel(String name,
                                         @Size(max = 1024) String description,
                                         @NotBlank String claims,
                                         @NotNull
                                         @IdentityMappingToken(groups = LastValidationGroup.class) UiOIDCTokenRequestEntityModel tokenSpec,
                                         Integer priority) {

    // Each explicit accessor repeats its component's constraints, since a hand-written accessor
    // does not pick up annotations from the record component.
    @Override
    @Size(max = 1024)
    public String description() {
        return description;
    }

    @Override
    @NotBlank
    public String claims() {
        return claims;
    }

    @Override
    @NotNull
    @IdentityMappingToken(groups = LastValidationGroup.class)
    public UiOIDCTokenRequestEntityModel tokenSpec() {
        return tokenSpec;
    }
}
