package org.jalrenor.access.server.rest.resource.oidc;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.ws.rs.core.Response;

import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;

/**
 * Base validator checking that the logged-in user is an admin of the project referenced by the validated object.
 * A concrete validator provides the generic-type T (the class to be validated) and passes its project key
 * to {@link #validate(String, ConstraintValidatorContext)}.
 * An example can be found under {@link IdentityMappingAuthValidator}.
 *
 * @param <T> the class of the validated POJO.
 */
public abstract class IdentityMappingAuthBaseValidator<T> implements ConstraintValidator<AuthorizedProjectMapping, T> {

    private final ProjectAdminAuthenticator adminAuthenticator;

    protected IdentityMappingAuthBaseValidator(ProjectAdminAuthenticator adminAuthenticator) {
        this.adminAuthenticator = adminAuthenticator;
    }

    /**
     * On failure this replaces the default violation with status, messageCode and message nodes,
     * so the error reads as 403 FORBIDDEN.
     */
    protected boolean validate(String projectKey, ConstraintValidatorContext context) {
        boolean isValid = validateProjectKey(projectKey);
        if (!isValid) {
            addConstraintViolations(context);
        }
        return isValid;
    }

    private void addConstraintViolations(ConstraintValidatorContext context) {
        // Disabling the default violation keeps the annotation's own message out of the result,
        // leaving only these three property violations.
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(Response.Status.FORBIDDEN.name()).addPropertyNode("status")
                .addConstraintViolation();
        context.buildConstraintViolationWithTemplate("FORBIDDEN").addPropertyNode("messageCode")
                .addConstraintViolation();
        context.buildConstraintViolationWithTemplate("Forbidden").addPropertyNode("message")
                .addConstraintViolation();
    }

    private boolean validateProjectKey(final String projectKey) {
        // Null, empty or "default" keys pass without a lookup, so these mappings never require
        // project-admin rights.
        if (projectKey == null || projectKey.isEmpty() || projectKey.equals("default")) {
            return true;
        }
        return adminAuthenticator.isLoggedInProjectAdmin(projectKey);
    }
}
