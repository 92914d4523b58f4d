package org.jalrenor.access.server.service.logshipping;

import lombok.Builder;
import lombok.Value;

/**
 * Where the server's logs are shipped: whether shipping is on and the endpoint that receives them.
 */
@Value
@Builder
public class LogShippingConfig {

    boolean enabled;
    String endpoint;
}
