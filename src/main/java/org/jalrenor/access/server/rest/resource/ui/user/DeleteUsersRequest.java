/*
 * An immutable request body that lists the usernames to delete. The getter turns a null or missing
 * list into an empty list and otherwise returns a read-only view.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class DeleteUsersRequest {
    @Nullable
    @JsonProperty("usernames")
    List<String> usernames;

    @Nonnull
    public List<String> getUsernames() {
        if (usernames == null) {
            return List.of();
        }
        return Collections.unmodifiableList(usernames);
    }
}
