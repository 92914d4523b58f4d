/*
 * Rejects a request with ForbiddenException when the caller lacks the license, subscription or
 * named entitlement the filter was built with. The Requirement is built once in the constructor.
 * filter rereads the system configuration on every request to choose between the entitlement
 * service and the legacy flow. The legacy flow asks the named-entitlement service first and falls
 * back to license and subscription assertions.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.entitlements.Requirement;
import org.jalrenor.access.server.service.entitlements.Result;
import org.jalrenor.access.server.service.license.JFConnectEntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.common.platform.subscription.SubscriptionType;

public class EntitledFilter implements ContainerRequestFilter {
    private final LegacyLicenseService licenseService;
    private final Product.Type license;
    /**
     * Null when built through the short constructor; the legacy flow then skips the subscription
     * check.
     */
    private final SubscriptionType subscriptionType;
    private final EntitlementService entitlementService;
    private final InternalConfigurationServicePool configService;
    private final Requirement requirement;
    private final JFConnectEntitlementsService jfConnectEntitlementsService;


    /**
     * Delegates with a null subscription type, so the requirement carries no minimum subscription.
     */
    public EntitledFilter(LegacyLicenseService licenseService, Product.Type license, String value, EntitlementService entitlementService, InternalConfigurationServicePool configService, JFConnectEntitlementsService jfConnectEntitlementsService) {
        this(licenseService, license, null, value, entitlementService, configService, jfConnectEntitlementsService);
    }

    public EntitledFilter(LegacyLicenseService licenseService, Product.Type license, @Nullable SubscriptionType subscriptionType, String value, EntitlementService entitlementService, InternalConfigurationServicePool configService, JFConnectEntitlementsService jfConnectEntitlementsService) {
        this.licenseService = licenseService;
        this.license = license;
        this.subscriptionType = subscriptionType;
        this.entitlementService = entitlementService;
        this.configService = configService;
        this.jfConnectEntitlementsService = jfConnectEntitlementsService;
        // value becomes the entitlement name; it may be blank, which the legacy flow treats as
        // having no named entitlement.
        this.requirement = Requirement.builder().entitlementName(value).minLicenseType(license).minSubscriptionType(subscriptionType).build();
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Checked on each request, so switching the flag takes effect without rebuilding the
        // filters.
        if (configService.getSystemConfiguration().useNewEntitlementFlow()) {
            handleNewEntitlementFlow();
        } else {
            handleLegacyEntitlementFlow();
        }
    }

    private void handleNewEntitlementFlow() throws ForbiddenException {
        Result result = entitlementService.isEntitled(requirement);
        if (!result.isEntitled()) {
            // The result type only chooses the message; every unentitled outcome ends in
            // ForbiddenException, and any other type gives a generic "Not entitled".
            switch (result.entitlementType()) {
                case SUBSCRIPTION:
                    throw new ForbiddenException(requirement.minSubscriptionType() + " subscription or above is required.");
                case LICENSE:
                    throw new ForbiddenException(requirement.minLicenseType() + " license or above is required.");
                default:
                    throw new ForbiddenException("Not entitled");
            }
        }
    }

    private void handleLegacyEntitlementFlow() throws ForbiddenException {
        // A named entitlement settles the check when the service returns true or false; true
        // returns at once and skips the license checks entirely.
        if (StringUtils.isNotBlank(requirement.entitlementName())) {
            Boolean isEntitled = jfConnectEntitlementsService.isEntitled(requirement.entitlementName());
            if (isEntitled != null) {
                if (Boolean.FALSE.equals(isEntitled)) {
                    throw new ForbiddenException("Not entitled - " + requirement.entitlementName());
                }
                return;
            }
            // No answer from the entitlements service, fall back to the license checks.
        }
        // Reached when there is no entitlement name or the service returned null; the license is
        // always asserted here, and the subscription only when one was set.
        licenseService.assertSufficientLicense(this.license);
        if (subscriptionType != null) {
            licenseService.assertSufficientSubscription(subscriptionType);
        }
    }

}
