package org.jalrenor.access.version;

import lombok.Value;

/**
 * A version of the server: its name, the source revision it was built from, and the build time in
 * epoch millis.
 */
@Value
public class AccessVersion {

    String name;
    String revision;
    long timestamp;
}
