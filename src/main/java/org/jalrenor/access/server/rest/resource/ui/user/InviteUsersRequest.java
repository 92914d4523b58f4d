/*
 * A mutable request body holding a list of single-user invite requests. The builder starts with an
 * empty list, so a built instance never holds null unless a setter sets it.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@EqualsAndHashCode
@ToString
public class InviteUsersRequest {
    @Builder.Default
    List<InviteUserRequest> inviteUserRequests = List.of();
}
