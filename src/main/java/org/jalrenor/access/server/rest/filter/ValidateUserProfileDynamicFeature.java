/*
 * Registers one shared ValidateUserProfileTokenFilter at priority 2000 for each resource method
 * annotated with @ValidateUserProfileToken. Because 2000 is lower than 2100 and 4100, it runs
 * before the re-authentication and entitlement filters in this package.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;

import org.glassfish.jersey.server.model.AnnotatedMethod;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.springframework.stereotype.Component;

@Component
public class ValidateUserProfileDynamicFeature implements DynamicFeature {

    static final int PRIORITY = 2000;
    private final ValidateUserProfileTokenFilter validateUserProfileTokenFilter;

    public ValidateUserProfileDynamicFeature(EncryptionWrapperService encryptionWrapperService, AuthorizationService authorizationService) {
        // Built once and reused for every matching method, so the filter holds only its two
        // services.
        validateUserProfileTokenFilter = new ValidateUserProfileTokenFilter(encryptionWrapperService, authorizationService);
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());
        // Only method-level annotations count; a class-level one registers nothing.
        if (am.isAnnotationPresent(ValidateUserProfileToken.class)) {
            context.register(validateUserProfileTokenFilter, PRIORITY);
        }
    }
}
