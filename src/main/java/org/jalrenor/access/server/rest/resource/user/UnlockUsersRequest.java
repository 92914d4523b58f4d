/*
 * Holds an unlock request, bound from snake_case JSON (users, unlock_all) through the
 * @ConstructorProperties constructor. It carries a nullable set of strings and an unlockAll flag,
 * and Lombok @Data adds getters, equals, hashCode and toString.
 */
package org.jalrenor.access.server.rest.resource.user;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public final class UnlockUsersRequest {

    @Nullable
    private final Set<String> users;

    private final boolean unlockAll;

    @ConstructorProperties({"users", "unlockAll"})
    public UnlockUsersRequest(@Nullable Set<String> users, boolean unlockAll) {
        this.users = users;
        this.unlockAll = unlockAll;
    }

}
