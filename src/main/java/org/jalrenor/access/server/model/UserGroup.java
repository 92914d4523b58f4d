package org.jalrenor.access.server.model;

import lombok.Value;

/**
 * A user's membership of a group.
 */
@Value
public class UserGroup {
    String name;
}
