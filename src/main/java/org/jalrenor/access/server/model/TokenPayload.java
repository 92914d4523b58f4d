package org.jalrenor.access.server.model;

import lombok.Value;

/**
 * The claims a token carries: space-separated audience and scope, and the optional extension.
 */
@Value
public class TokenPayload {
    String audience;
    String scope;
    String extension;
}
