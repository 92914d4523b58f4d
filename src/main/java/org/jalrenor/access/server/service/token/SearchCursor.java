package org.jalrenor.access.server.service.token;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Where a token page starts: after the token with this issue time and, when ordered by another
 * column than the issue time, this value of the column. Empty (0 and null) for the first page.
 */
@Value
@Builder
@Jacksonized
public class SearchCursor {
    String orderByColVal;
    long created;
}
