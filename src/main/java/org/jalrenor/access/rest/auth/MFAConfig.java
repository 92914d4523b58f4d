package org.jalrenor.access.rest.auth;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The multi-factor configuration: the names of the enabled authenticators.
 */
@Value
@Builder
public class MFAConfig {

    List<String> authenticators;
}
