/*
 * Attaches an entitlement check to each resource method whose method or class carries @Entitled.
 * This happens when the resource model is built, not on each request. configure reads the
 * annotation, and createFilter builds an EntitledFilter whose license and subscription requirement
 * depend on the SaaS flag fixed in the constructor. Each matching method gets its own filter
 * instance, registered at priority 4100.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;

import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.model.AnnotatedMethod;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.license.JFConnectEntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Priority(EntitledDynamicFeature.PRIORITY)
public class EntitledDynamicFeature implements DynamicFeature {

    /**
     * Request filters run in ascending priority order, so this check runs after the filters
     * registered at 2000 and 2100 in this package.
     */
    static final int PRIORITY = 4100;
    private final LegacyLicenseService licenseService;
    private final boolean isSaas;
    private final InternalConfigurationServicePool configurationService;
    private final EntitlementService entitlementService;
    private final JFConnectEntitlementsService jfConnectEntitlementsService;

    public EntitledDynamicFeature(LegacyLicenseService licenseService, MultiTenantService multiTenantService, InternalConfigurationServicePool internalConfigurationServicePool,
                                  EntitlementService entitlementService, JFConnectEntitlementsService jfConnectEntitlementsService) {
        this.licenseService = licenseService;
        this.configurationService = internalConfigurationServicePool;
        // Computed once at construction, so a later change to the SaaS setting in the system
        // configuration does not affect any filter this bean creates.
        this.isSaas = multiTenantService.isEnabled() || configurationService.getSystemConfiguration().getIsSaas();
        this.entitlementService = entitlementService;
        this.jfConnectEntitlementsService = jfConnectEntitlementsService;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        Entitled entitled;
        AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());

        // A method-level annotation wins over a class-level one; a method with neither gets no
        // filter.
        if (am.isAnnotationPresent(Entitled.class)) {
            entitled = am.getAnnotation(Entitled.class);
        } else if (resourceInfo.getResourceClass().isAnnotationPresent(Entitled.class)) {
            entitled = resourceInfo.getResourceClass().getAnnotation(Entitled.class);
        } else {
            return;
        }
        context.register(createFilter(entitled, resourceInfo.getResourceMethod()), PRIORITY);
    }

    @Nonnull
    private EntitledFilter createFilter(Entitled entitled, Method resourceMethod) {
        // Non-SaaS filters check only entitled.license(); the short constructor leaves the
        // subscription type null, so no subscription is required.
        if (!isSaas) {
            log.debug("Validating entitled license `{}` for request {}", entitled.license(), resourceMethod);
            return new EntitledFilter(licenseService, entitled.license(), entitled.value(), entitlementService, configurationService, jfConnectEntitlementsService);
        }

        // SaaS filters use saasLicense as the minimum license and also require the annotation's
        // subscription type.
        log.debug("Validating entitled license `{}`, subscription type `{}` for request {}", entitled.saasLicense(), entitled.subscriptionType(), resourceMethod);
        return new EntitledFilter(licenseService, entitled.saasLicense(), entitled.subscriptionType(), entitled.value(), entitlementService, configurationService, jfConnectEntitlementsService);
    }
}
