package org.jalrenor.access.rest.system.federation;

import lombok.Value;

/**
 * A federation peer to subscribe: its name and its base URL (e.g. http://host:8040).
 */
@Value
public class FederationSubscriptionRequest {

    String name;
    String url;
}
