/*
 * Models one page of token search results: the matching token details plus a cursor string,
 * serialized by Jackson with snake-case keys.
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

/**
 * The names in ConstructorProperties follow the field order, so the generated constructor takes
 * tokens first and cursor second.
 */
@SuppressWarnings("java:S1611")
@Builder(builderClassName = "Builder", toBuilder = true)
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor_ = @ConstructorProperties({"tokens", "cursor"}))
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SearchTokensResponse {
    List<TokenDetailsResponse> tokens;
    String cursor;
}
