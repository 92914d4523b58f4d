/*
 * Spring test context in which licensing never blocks a call. The imported Licensed configuration
 * registers primary beans that replace the licence service and the entitlement service. Subclasses
 * keep the server setup of AccessServerTestBase, but because their bean set differs, Spring builds
 * a separate cached context for them.
 */
package org.jalrenor.access.server;

import org.jalrenor.access.server.service.license.JFConnectEntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

/**
 * The server with a licence, which no run of it can have: in this test context only, the licence
 * service grants every licence, and the entitlement server gives no answer, so the licence decides.
 */
@Import(LicensedServerTestBase.Licensed.class)
public abstract class LicensedServerTestBase extends AccessServerTestBase {

    @TestConfiguration
    static class Licensed {

        @Bean
        @Primary
        LegacyLicenseService licensedLicenseService() {
            return new LegacyLicenseService() {
                @Override
                public void assertSufficientLicense(Product.Type type) {
                }

                @Override
                public void assertSufficientSubscription(SubscriptionType subscriptionType) {
                }

                @Override
                public void assertPublicApiEnabledByLicense() {
                }

                @Override
                public boolean isEnterprise() {
                    return true;
                }
            };
        }

        @Bean
        @Primary
        JFConnectEntitlementsService silentEntitlementsService() {
            return new JFConnectEntitlementsService() {
                @Override
                public Boolean isEntitled(String entitlementName) {
                    // Returns null rather than true or false, which stands for no answer from the
                    // entitlement server.
                    return null;
                }
            };
        }
    }
}
