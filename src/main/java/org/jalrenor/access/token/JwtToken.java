package org.jalrenor.access.token;

/**
 * A signed JWT as sent on the wire.
 */
public interface JwtToken {

    String getTokenValue();
}
