/*
 * Holds the JSON body of the token exchange endpoint. Jackson reads snake_case property names into
 * it, and validation requires four non-blank fields: grant type, subject token type, subject token
 * and provider name. The remaining fields are optional.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;

/**
 * With snake_case naming, JSON keys such as "subject_token" and "identity_mapping_name" bind to
 * these components. includeReferenceToken is a primitive, so it is false when the key is absent.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record OIDCTokenExchangeRequest(
        @NotBlank String grantType,
        @NotBlank String subjectTokenType,
        @NotBlank String subjectToken,
        @NotBlank String providerName,
        String projectKey,
        String applicationKey,
        String identityMappingName,
        boolean includeReferenceToken,
        String providerType,
        String jobId,
        String runId,
        String repo,
        String revision,
        String branch
) {
}
