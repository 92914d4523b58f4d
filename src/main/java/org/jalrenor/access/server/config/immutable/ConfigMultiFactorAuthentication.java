package org.jalrenor.access.server.config.immutable;

import java.util.List;

import lombok.Value;

/**
 * The multi-factor authenticators users may enroll with.
 */
@Value
public class ConfigMultiFactorAuthentication {
    List<String> authenticators;
}
