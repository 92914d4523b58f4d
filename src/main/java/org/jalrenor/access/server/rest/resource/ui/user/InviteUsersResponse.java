/*
 * An immutable response carrying one record per invited user, serialized with snake_case property
 * names. toBuilder lets a copy be made with changed users.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class InviteUsersResponse {
    List<UserRecordInInviteUsersResponse> users;
}
