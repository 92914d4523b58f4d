/*
 * Immutable REST shape of an integration template, mapped by Jackson with snake_case keys through
 * the public all-args constructor; toBuilder copies an instance with selected fields changed.
 */
package org.jalrenor.access.server.rest.resource.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor = @__(@JsonCreator), access = AccessLevel.PUBLIC)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder(toBuilder = true)
public class IntegrationTemplateRestModel {
    private String id;
    private String name;
    private String redirectUri;
    private String scope;
    /**
     * Boxed Boolean, so a missing JSON value stays null instead of becoming false.
     */
    private Boolean internal;
    private Boolean custom;
}
