package org.jalrenor.access.server.service.group;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The users to add to a group and to remove from it; a list left out is empty.
 */
@Value
@Builder
@Jacksonized
public class UpdateGroupMembersRequest {
    @Builder.Default
    Set<String> add = Set.of();
    @Builder.Default
    Set<String> remove = Set.of();
}
