/*
 * Models a request body that holds the ids of the tokens to revoke; Jackson reads and writes it
 * under snake-case JSON names.
 */
package org.jalrenor.access.server.rest.resource.ui.tokens;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@SuppressWarnings("java:S1611")
@Builder(builderClassName = "Builder", toBuilder = true)
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor_ = @ConstructorProperties({"tokenIds"}))
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class RevokeTokensRequest {
    // Appears in JSON as token_ids, and its package access lets code in this package use it
    // without the getter.
    List<String> tokenIds;
}
