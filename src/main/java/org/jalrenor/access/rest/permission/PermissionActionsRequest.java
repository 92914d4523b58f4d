/*
 * Builds the user and group action maps of a legacy permission request one action at a time, or
 * takes them whole from snake_case JSON. Both maps stay null until the first add or a value is
 * set, and null maps are left out when written.
 */
package org.jalrenor.access.rest.permission;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jalrenor.access.common.Action;

/**
 * The actions of a legacy permission for each user and each group, by name.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PermissionActionsRequest {

    private Map<String, List<Action>> userActions;
    private Map<String, List<Action>> groupActions;

    public static PermissionActionsRequest create() {
        return new PermissionActionsRequest();
    }

    public void addUserAction(String username, Action action) {
        userActions = add(userActions, username, action);
    }

    public void addGroupAction(String groupName, Action action) {
        groupActions = add(groupActions, groupName, action);
    }

    private static Map<String, List<Action>> add(Map<String, List<Action>> actions, String principal, Action action) {
        // Creates a LinkedHashMap on first use, so principals keep the order they were first added
        // in; an existing map is added to in place.
        Map<String, List<Action>> result = actions == null ? new LinkedHashMap<>() : actions;
        // Nothing removes duplicates: calling addUserAction("u", READ) twice gives u -> [READ,
        // READ].
        result.computeIfAbsent(principal, key -> new ArrayList<>()).add(action);
        return result;
    }
}
