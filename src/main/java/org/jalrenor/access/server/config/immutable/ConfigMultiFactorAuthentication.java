package org.jalrenor.access.server.config.immutable;

import java.util.List;

/**
 * The multi-factor authenticators users may enroll with.
 */
public interface ConfigMultiFactorAuthentication {

    List<String> getAuthenticators();
}
