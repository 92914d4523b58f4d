package org.jalrenor.access.rest.system;

import lombok.Builder;
import lombok.Value;

/**
 * The server's version: its name, the source revision and the build time (epoch millis).
 */
@Value
@Builder
public class VersionModel {

    String name;
    String revision;
    long timestamp;
}
