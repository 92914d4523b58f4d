package org.jalrenor.access.server.service.token;

import lombok.Builder;
import lombok.Value;

/**
 * A search of user tokens: the pattern matches the token id, subject or description (case
 * insensitive); with a project key only the project's tokens; a limit of 0 or less means no limit.
 */
@Value
@Builder
public class TokenSearchFilter {
    String pattern;
    boolean onlyRevocable;
    String projectKey;
    OrderBy orderBy;
    SearchCursor cursor;
    int limit;
}
