package org.jalrenor.access.server.service.user;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The groups to add a user to and to remove it from; a list left out is empty.
 */
@Value
@Builder
@Jacksonized
public class UpdateUserGroupsRequest {
    @Builder.Default
    Set<String> add = Set.of();
    @Builder.Default
    Set<String> remove = Set.of();
}
