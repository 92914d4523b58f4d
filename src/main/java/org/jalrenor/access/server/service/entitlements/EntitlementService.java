package org.jalrenor.access.server.service.entitlements;

import org.springframework.stereotype.Service;

/**
 * Entitlements of the installed licence. None is installed here, so no requirement is met: a
 * requirement with a minimum subscription fails on it, any other on the licence.
 */
@Service
public class EntitlementService {

    public Result isEntitled(Requirement requirement) {
        return new Result(false, requirement.minSubscriptionType() != null
                ? Result.EntitlementType.SUBSCRIPTION : Result.EntitlementType.LICENSE);
    }
}
