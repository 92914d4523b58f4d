package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * The password rules: the least upper-case letters, lower-case letters, digits, special characters and length, and whether the old password may be kept.
 */
@Value
@Builder
public class PasswordPolicyConfig {

    Integer uppercase;
    Integer lowercase;
    Integer digit;
    Integer specialChar;
    Integer length;
    Boolean notMatchOld;
}
