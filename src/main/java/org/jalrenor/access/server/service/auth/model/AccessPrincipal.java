package org.jalrenor.access.server.service.auth.model;

import java.security.Principal;

/**
 * A principal that the server authenticated.
 */
public interface AccessPrincipal extends Principal {

    /**
     * The full name: a token's subject, or a user's name.
     */
    String getFormattedName();
}
