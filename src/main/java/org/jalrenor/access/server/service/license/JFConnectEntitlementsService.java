package org.jalrenor.access.server.service.license;

import org.springframework.stereotype.Service;

/**
 * Client of the maker's entitlement server, which cannot be reached from here: it always refuses.
 */
@Service
public class JFConnectEntitlementsService {

    /**
     * @return false: no entitlement is granted
     */
    public Boolean isEntitled(String entitlementName) {
        return false;
    }
}
