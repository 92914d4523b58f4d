package org.jalrenor.access.server.service.scim.models;

import lombok.Value;

/**
 * An email of a SCIM user as the service reads it; a user keeps one email, the primary one.
 */
@Value
public class ScimUserEmail {
    String value;
    Boolean primary;
}
