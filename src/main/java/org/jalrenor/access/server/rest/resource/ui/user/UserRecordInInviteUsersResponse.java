/*
 * Carries one username, a nullable invited flag and an error message, serialized with snake_case
 * keys such as error_msg.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * One user of InviteUsersResponse, with its snake_case names.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserRecordInInviteUsersResponse {
    String username;
    Boolean invited;
    String errorMsg;
}
