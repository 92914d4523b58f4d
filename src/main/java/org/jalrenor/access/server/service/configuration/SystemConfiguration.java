/*
 * Immutable system flags; Lombok's @Value generates the constructor and getters, and isSaas may be
 * null.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Value;

@Value
public class SystemConfiguration {

    Boolean isSaas;
    boolean newEntitlementFlow;
    boolean subscriptionTrial;

    public boolean useNewEntitlementFlow() {
        return newEntitlementFlow;
    }
}
