package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.v2.Action;

/**
 * The actions a permission gives one user or group.
 */
@Value
@Builder
public class EffectivePermissions {
    String principalName;
    Set<Action> actions;
    boolean isUser;
}
