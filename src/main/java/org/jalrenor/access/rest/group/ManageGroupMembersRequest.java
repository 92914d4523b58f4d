/*
 * Request body with the user names to add and to remove; as sets, a name repeated in a JSON array
 * is kept once.
 */
package org.jalrenor.access.rest.group;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * On the wire: users_to_add, users_to_remove (user names).
 */
@Getter
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ManageGroupMembersRequest {

    /**
     * Both stay null when the JSON leaves the key out.
     */
    private Set<String> usersToAdd;
    private Set<String> usersToRemove;
}
