/*
 * Pairs the column a token list is sorted by with its direction.
 */
package org.jalrenor.access.server.service.token;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class OrderBy {
    ColumnOrder orderByCol;
    boolean descendingOrder;
}
