/*
 * A Spring component, marked primary, that adapts OIDCRequestEntityModel to the base checks. It
 * copies scope, username, usernamePattern and groupsPattern into a ScopeDescriptor and passes
 * expiresIn as the expiry.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import jakarta.validation.ConstraintValidatorContext;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Validates an identity-mapping-token generation request
 */
@Primary
@Component
public class IdentityMappingTokenValidator extends IdentityMappingTokenBaseValidator<OIDCRequestEntityModel> {

    public IdentityMappingTokenValidator(AccessInternalConfigurationService configurationService, ProjectAdminAuthenticator authenticator, MultiTenantService multiTenantService) {
        super(configurationService, authenticator, multiTenantService);
    }

    @Override
    public boolean isValid(OIDCRequestEntityModel value, ConstraintValidatorContext context) {
        // A null expiresIn passes the expiry check. An empty scope makes the base rely on
        // username, usernamePattern or groupsPattern instead.
        return validate(
                ScopeDescriptor.builder()
                        .scope(value.getScope())
                        .username(value.getUsername())
                        .usernamePattern(value.getUsernamePattern())
                        .groupsPattern(value.getGroupsPattern()).build(),
                value.getExpiresIn(), context);
    }
}
