/*
 * Validates the token specification of a UI identity-mapping request. It copies the scope,
 * username, username pattern and groups pattern into a ScopeDescriptor and passes that, with the
 * requested expiry, to the inherited validate. That check works with the configuration,
 * project-admin and multi-tenant services handed to the base constructor.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

import jakarta.validation.ConstraintValidatorContext;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.rest.resource.oidc.IdentityMappingTokenBaseValidator;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.springframework.stereotype.Component;

@Component
public class IdentityMappingTokenUIValidator extends IdentityMappingTokenBaseValidator<UiOIDCTokenRequestEntityModel> {

    public IdentityMappingTokenUIValidator(AccessInternalConfigurationService configurationService, ProjectAdminAuthenticator authenticator, MultiTenantService multiTenantService) {
        super(configurationService, authenticator, multiTenantService);
    }

    @Override
    public boolean isValid(UiOIDCTokenRequestEntityModel value, ConstraintValidatorContext context) {
        // Only these four fields and the expiry reach the base check, so a new token field on the
        // request model is not validated until it is added to this builder chain.
        return validate(ScopeDescriptor.builder()
                .scope(value.getScope())
                .username(value.getUsername())
                .usernamePattern(value.getUsernamePattern())
                .groupsPattern(value.getGroupsPattern())
                .build(), value.getExpiry(), context);
    }

}
