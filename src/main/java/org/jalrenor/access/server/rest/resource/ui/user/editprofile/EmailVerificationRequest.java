/*
 * Carries the one-time code a user submits to verify their email, bound from snake_case JSON.
 */
package org.jalrenor.access.server.rest.resource.ui.user.editprofile;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record EmailVerificationRequest(Integer otp) {
}
