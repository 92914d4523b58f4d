package org.jalrenor.access.server.service.license;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Service;

/**
 * The installed licence. No licence can be installed on this server, so every check refuses.
 */
@Service
public class LegacyLicenseService {

    private volatile Long maxTotalProjects;

    /**
     * An edge node is licensed for a restricted set of features; with no licence this is no edge
     * node.
     */
    public boolean isEdge() {
        return false;
    }

    /**
     * The number of projects the licence allows, set by the platform; null for no limit.
     */
    public void setMaxTotalProject(Long maxTotalProjects) {
        this.maxTotalProjects = maxTotalProjects;
    }

    public Long getMaxTotalProject() {
        return maxTotalProjects;
    }

    /**
     * The licence types: with no licence, none of them.
     */
    public boolean isEnterprise() {
        return false;
    }

    public boolean isEnterpriseX() {
        return false;
    }

    public boolean isEnterprisePlus() {
        return false;
    }

    /**
     * With no licence, no subscription.
     */
    public SubscriptionType getSubscriptionType() {
        return SubscriptionType.NONE;
    }

    public void assertSufficientLicense(Product.Type type) {
        throw new ForbiddenException(type + " license or above is required.");
    }

    public void assertSufficientSubscription(SubscriptionType subscriptionType) {
        throw new ForbiddenException(subscriptionType + " subscription or above is required.");
    }

    /**
     * The public REST APIs (v2 users, groups, permissions) need a licence that enables them.
     */
    public void assertPublicApiEnabledByLicense() {
        throw new ForbiddenException("This REST API is available only with a license that enables it.");
    }
}
