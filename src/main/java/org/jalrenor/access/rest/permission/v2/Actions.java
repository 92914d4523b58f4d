/*
 * Immutable maps of each user's and each group's v2 actions, read by Jackson through the builder
 * and copied with changes through toBuilder. Being sets, an action repeated in JSON counts once.
 */
package org.jalrenor.access.rest.permission.v2;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.common.v2.Action;

/**
 * The actions of each user and each group, by name.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class Actions {
    Map<String, Set<Action>> users;
    Map<String, Set<Action>> groups;
}
