/*
 * Immutable Lombok value built through its builder, whose fields Jackson names in snake_case, so
 * specialChar becomes special_char and notMatchOld becomes not_match_old.
 */
package org.jalrenor.access.server.rest.resource.system.security;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class PasswordPolicyModel {

    /**
     * Boxed types let each setting hold null when no value is given.
     */
    Integer uppercase;
    Integer lowercase;
    Integer digit;
    Integer specialChar;
    Integer length;
    Boolean notMatchOld;
}
