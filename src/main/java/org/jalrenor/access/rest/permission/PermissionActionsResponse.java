/*
 * Collects a legacy permission's actions per user and per group for output, one action at a time;
 * names come out sorted because both maps start as TreeMaps.
 */
package org.jalrenor.access.rest.permission;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.access.common.Action;

/**
 * The actions of a legacy permission for each user and each group, in name order.
 */
@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PermissionActionsResponse {

    /**
     * Builder.Default keeps this empty TreeMap when the builder sets nothing; without it the field
     * would be null and addUserAction would throw.
     */
    @Builder.Default
    private final Map<String, List<Action>> userActions = new TreeMap<>();
    @Builder.Default
    private final Map<String, List<Action>> groupActions = new TreeMap<>();

    public void addUserAction(String username, Action action) {
        userActions.computeIfAbsent(username, key -> new ArrayList<>()).add(action);
    }

    public void addGroupAction(String groupName, Action action) {
        groupActions.computeIfAbsent(groupName, key -> new ArrayList<>()).add(action);
    }
}
