package org.jalrenor.access.rest.user;

import lombok.Builder;
import lombok.Value;

/**
 * A user's multi-factor status: the name of a {@code UserMFAStatus} constant.
 */
@Value
@Builder
public class UserMFAStatusResponse {

    String status;
}
