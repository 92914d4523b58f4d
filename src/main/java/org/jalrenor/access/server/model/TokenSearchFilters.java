/*
 * Immutable search criteria for tokens: owner, description, refreshability, token id, the sort
 * column and its direction.
 */
package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.token.ColumnOrder;

/**
 * Null filters match every token.
 */
@Value
@Builder
public class TokenSearchFilters {
    String username;
    String description;
    Boolean refreshable;
    String tokenId;
    ColumnOrder orderBy;
    boolean descendingOrder;
}
