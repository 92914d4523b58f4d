package org.jalrenor.access.server.service.license;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Service;

/**
 * The installed licence. No licence can be installed on this server, so every check refuses.
 */
@Service
public class LegacyLicenseService {

    public void assertSufficientLicense(Product.Type type) {
        throw new ForbiddenException(type + " license or above is required.");
    }

    public void assertSufficientSubscription(SubscriptionType subscriptionType) {
        throw new ForbiddenException(subscriptionType + " subscription or above is required.");
    }
}
