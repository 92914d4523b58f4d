package org.jalrenor.access.rest.system.featureflags;

import lombok.Value;

/**
 * One feature flag: its name and whether it is on.
 */
@Value
public class FeatureFlag {

    String name;
    boolean enabled;
}
