package org.jalrenor.access.server.model;

import lombok.Value;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.model.PermissionPrincipalType;

/**
 * One action that a legacy permission gives one user or group.
 */
@Value
public class PermissionAction {
    PermissionPrincipalType principalType;
    String principal;
    Action action;
}
