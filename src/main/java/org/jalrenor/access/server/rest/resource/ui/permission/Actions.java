package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.common.v2.Action;

/**
 * The actions of each user and each group, by name, as the UI sends them.
 */
@Value
@Builder
@Jacksonized
public class Actions {
    Map<String, Set<Action>> users;
    Map<String, Set<Action>> groups;
}
