package org.jalrenor.access.server.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A kind of integration that integrations are made from: its default name, redirect URI and scope.
 * An internal template is the platform's own and is listed only when asked for; a custom one
 * leaves the redirect URI to the admin. Read from the templates file (snake_case JSON).
 */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class IntegrationTemplateEntity {
    String id;
    String name;
    String redirectUri;
    String scope;
    Boolean internal;
    Boolean custom;

    /**
     * False when the flag is not set.
     */
    public boolean isInternal() {
        return Boolean.TRUE.equals(internal);
    }
}
