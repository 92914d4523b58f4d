/*
 * Single-field record carrying a session string for a client login.
 */
package org.jalrenor.access.server.rest.resource.auth;

public record JfrogClientLogin(
        String session
) {
}
