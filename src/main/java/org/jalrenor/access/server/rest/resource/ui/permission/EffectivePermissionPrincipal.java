package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.v2.Action;

/**
 * A user or group and the actions it has on a target.
 */
@Value
@Builder
public class EffectivePermissionPrincipal {
    String principalName;
    Set<Action> actions;
}
