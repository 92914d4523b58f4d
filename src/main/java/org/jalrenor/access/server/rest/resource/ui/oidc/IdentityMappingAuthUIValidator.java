/*
 * Bean Validation check for a UI identity-mapping response that passes judgement to the inherited
 * validate using only the record's project key.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

import jakarta.validation.ConstraintValidatorContext;

import org.jalrenor.access.server.rest.resource.oidc.IdentityMappingAuthBaseValidator;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.springframework.stereotype.Component;

@Component
public class IdentityMappingAuthUIValidator extends IdentityMappingAuthBaseValidator<UiIdentityMappingResponseRestModel> {

    public IdentityMappingAuthUIValidator(ProjectAdminAuthenticator adminAuthenticator) {
        super(adminAuthenticator);
    }

    @Override
    public boolean isValid(UiIdentityMappingResponseRestModel value, ConstraintValidatorContext context) {
        // A null value fails outright instead of reaching the base check; the mapping fields and
        // the read-only flag never take part in the decision.
        if (value == null) {
            return false;
        }
        return validate(value.projectKey(), context);
    }

}
