package org.jalrenor.access.server.model;

import lombok.Value;

/**
 * One custom-data value; a sensitive one is kept from listings, a cluster-local one is not
 * exported to other servers.
 */
@Value
public class CustomDatum {
    String value;
    boolean sensitive;
    boolean clusterLocal;
}
