/*
 * Names an entitlement with its least licence type and least subscription type, plus the
 * isAllowedInTrail flag, built with Lombok's builder.
 */
package org.jalrenor.access.server.service.entitlements;

import lombok.Builder;

import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.common.platform.subscription.SubscriptionType;

@Builder
public record Requirement(String entitlementName, Product.Type minLicenseType, SubscriptionType minSubscriptionType,
                          boolean isAllowedInTrail) {
}
