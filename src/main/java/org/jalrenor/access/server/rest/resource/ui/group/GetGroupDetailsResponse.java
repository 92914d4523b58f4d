/*
 * Immutable JSON body describing one group for the UI, serialized with lower-camel-case property
 * names; its toBuilder copy lets the converter take the mapper's output and fill in members,
 * permissions and the manage flags.
 */
package org.jalrenor.access.server.rest.resource.ui.group;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.annotation.Nonnull;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.rest.resource.ui.permission.PermissionResponse;

@Value
@JsonNaming(PropertyNamingStrategies.LowerCamelCaseStrategy.class)
@Builder(toBuilder = true)
public class GetGroupDetailsResponse {

    String name;

    boolean adminPrivileges;

    String description;

    String externalId;

    boolean autoJoin;

    boolean policyManager;

    boolean policyViewer;

    boolean reportsManager;

    boolean watchManager;
    // project admin only.
    boolean manageResources;

    boolean manageWebhook;

    /**
     * Never null: the mapper starts it as an empty set and the converter replaces it with
     * usernames.
     */
    @Nonnull
    Set<String> usersInGroup;

    Map<String, Set<PermissionResponse>> permissions;

    Realm realm;
}
