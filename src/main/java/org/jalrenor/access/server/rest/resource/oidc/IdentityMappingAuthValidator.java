/*
 * Checks an identity mapping response by passing its project key to the shared base check. That
 * check accepts a null, empty or "default" key outright and otherwise requires the logged-in user
 * to be an admin of that project.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import jakarta.validation.ConstraintValidatorContext;

import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class IdentityMappingAuthValidator extends IdentityMappingAuthBaseValidator<IdentityMappingResponseRestModel> {

    public IdentityMappingAuthValidator(ProjectAdminAuthenticator adminAuthenticator) {
        super(adminAuthenticator);
    }

    @Override
    public boolean isValid(final IdentityMappingResponseRestModel value, final ConstraintValidatorContext context) {
        // A null value fails without calling validate, so no custom violations are built and the
        // default constraint violation is kept.
        if (value == null) {
            return false;
        }
        return validate(value.projectKey(), context);
    }
}
