/*
 * JSON body pairing a username with an IAM role ARN, named in snake_case; the username must be
 * non-blank and the role must match the aws or aws-us-gov role ARN pattern with a 12-digit
 * account.
 */
package org.jalrenor.access.server.rest.resource.cloud;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record AssumedRoleRestModel(@NotBlank String username,
                                   @Pattern(regexp = "^arn:aws(-us-gov)?:iam::\\d{12}:role/[\\w+=,.@:-]+$") String iamRole) {

}
