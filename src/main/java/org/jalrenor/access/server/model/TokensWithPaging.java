package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A page of tokens, with the cursor of the next page: the issue time of the page's last token and,
 * when ordered by another column, that token's value of the column. Both are empty (0 and null)
 * after the last page.
 */
@Value
@Builder(toBuilder = true)
public class TokensWithPaging {
    List<Token> tokens;
    long createdCursor;
    String orderByColValCursor;
}
