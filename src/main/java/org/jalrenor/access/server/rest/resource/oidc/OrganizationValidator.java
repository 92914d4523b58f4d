/*
 * Bean Validation check on an OIDC config model that accepts a GitHub provider type only when
 * permissive configuration is enabled or a non-blank token issuer is set.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OrganizationValidator implements ConstraintValidator<Organization, OIDCConfigRestModel> {
    @Override
    public boolean isValid(OIDCConfigRestModel oidcConfigRestModel, ConstraintValidatorContext constraintValidatorContext) {
        // The type match ignores case, and any other provider passes; "github" with permissive off
        // and a whitespace-only issuer fails.
        return !"GitHub".equalsIgnoreCase(oidcConfigRestModel.providerType())
                || oidcConfigRestModel.enablePermissiveConfiguration()
                || StringUtils.isNotBlank(oidcConfigRestModel.tokenIssuer());
    }
}
