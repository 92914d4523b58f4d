/*
 * Validates identity-mapping token requests in two stages, so that an expiry failure stops further
 * checks. First the requested expiry must be absent or within (0, maxExpiry]. Then the scope
 * checks run: ScopeDescriptor.isValid checks the shape of the request, project keys are collected
 * from project-role scopes and may not be mixed with user or group scopes, and validateProject
 * allows at most one key before asking the authenticator. Each failure replaces the default
 * violation with its own message. Subclasses turn their request type into a ScopeDescriptor and an
 * expiry.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ScopeContainer;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.util.TokenScopeUtils;
import org.springframework.util.CollectionUtils;

/**
 * Base validator for identity-mapping token requests
 **/
@Slf4j
public abstract class IdentityMappingTokenBaseValidator<T> implements ConstraintValidator<IdentityMappingToken, T> {
    private final ProjectAdminAuthenticator authenticator;
    /**
     * Not final because it is written by the configuration callback registered in the constructor.
     */
    private long maxExpiry;

    protected IdentityMappingTokenBaseValidator(
            AccessInternalConfigurationService configurationService,
            ProjectAdminAuthenticator authenticator,
            MultiTenantService multiTenantService) {
        this.authenticator = authenticator;

        // With multi-tenancy enabled the limit is fixed at 86400 seconds and the configured value
        // is ignored; otherwise the OIDC max expiry from the new configuration is used.
        configurationService.registerAndExecute(
                AccessConfigurationKey.securityOidcMaxExpirySeconds,
                diff -> maxExpiry = multiTenantService.isEnabled() ?
                        86400 : diff.getNewConfiguration().getSecurity().getOidc().getMaxExpirySeconds());
    }

    protected boolean validate(ScopeDescriptor scopeDescriptor, Long expiry, ConstraintValidatorContext context) {
        // Short-circuit evaluation means a bad expiry skips the scope checks and the authenticator
        // call, so only "Invalid expiry" is reported.
        return validateExpiry(expiry, context) && validateScope(scopeDescriptor, context);
    }

    private boolean validateExpiry(Long expiry, ConstraintValidatorContext context) {
        // A null expiry passes. Example with maxExpiry 3600: 3600 passes, while 3601, 0 and -5
        // fail.
        boolean valid = Optional.ofNullable(expiry)
                .map(exp -> exp <= maxExpiry && exp > 0)
                .orElse(true);
        if (!valid) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("Invalid expiry").addConstraintViolation();
        }
        return valid;
    }

    private boolean validateScope(ScopeDescriptor scopeDescriptor, ConstraintValidatorContext context) {
        if (!scopeDescriptor.isValid()) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("Invalid scope").addConstraintViolation();
            return false;
        }
        // An empty scope yields no project keys, so validateProject asks the authenticator with a
        // null project key.
        if (StringUtils.isEmpty(scopeDescriptor.scope())) {
            return validateProject(new HashSet<>(), context);
        }
        List<String> scopes = TokenScopeUtils.scopeToList(scopeDescriptor.scope());
        Set<String> projectKeys = new HashSet<>();
        for (String scope : scopes) {
            // Other scopes are ignored, and the set collapses repeated keys, so the same project
            // named twice counts as one.
            if (ScopeContainer.isProjectRoleScope(scope)) {
                //To validate project-admins -> It requires only 1 (max)project-admin scope
                ScopeContainer.extractProjectKeyFromProjectRoleScope(scope).ifPresent(projectKeys::add);
            }
        }
        //user/group and project scope cannot be used together
        if ((scopeDescriptor.isUserScope() || scopeDescriptor.isGroupScope()) && !CollectionUtils.isEmpty(projectKeys)) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("Using project scope with users/groups scopes is not allowed").
                    addConstraintViolation();
            return false;
        }
        // Reached only for a valid descriptor with no user/group and project mix; the key set may
        // be empty.
        return validateProject(projectKeys, context);
    }

    private boolean validateProject(Set<String> projectKeys, ConstraintValidatorContext context) {
        // Example: role scopes on projects "a" and "b" give two keys and are rejected before the
        // authenticator is consulted.
        if (projectKeys.size() > 1) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("Only one project scope is allowed").addConstraintViolation();
            return false;
        }
        // An empty set gives null.
        String projectKey = projectKeys.stream().findAny().orElse(null);

        // Validate that the user is an admin or a project admin allowed to manage resources
        if (!authenticator.canAdminOrProjectAdminManageResources(projectKey)) {
            log.debug("logged in user is not project admin `{}` with manage resources", projectKey);
            context.disableDefaultConstraintViolation();
            // Adds three violations on the property nodes status, messageCode and message;
            // FORBIDDEN.name() supplies the text "FORBIDDEN".
            context.buildConstraintViolationWithTemplate(Response.Status.FORBIDDEN.name())
                    .addPropertyNode("status").addConstraintViolation();
            context.buildConstraintViolationWithTemplate("FORBIDDEN")
                    .addPropertyNode("messageCode").addConstraintViolation();
            context.buildConstraintViolationWithTemplate("Forbidden")
                    .addPropertyNode("message").addConstraintViolation();
            return false;
        }
        return true;
    }

    /**
     * Carries the four scope-related request fields independent of the request type; subclasses
     * fill it through the builder.
     */
    @Builder
    protected record ScopeDescriptor(String scope, String username, String usernamePattern, String groupsPattern) {
        private boolean isValid() {
            // With no scope, the request must name exactly one user field or give a groups
            // pattern.
            if (StringUtils.isEmpty(scope)) {
                return isValidUserScope() || !StringUtils.isEmpty(groupsPattern);
            } else if (scope.contains("applied-permissions/user")) {
                return isValidUserScope();
            } else if (scope.contains("applied-permissions/groups:") && !StringUtils.isEmpty(groupsPattern)) {
                // A groups scope in the scope string cannot be combined with a groups pattern.
                return false;
            } else {
                return ScopeContainer.isValidScope(scope, false);
            }
        }

        private boolean isValidUserScope() {
            // Since && binds tighter than ||, this is an exclusive-or: exactly one of username and
            // usernamePattern is non-empty. Both set or neither set is invalid.
            return !StringUtils.isEmpty(username) && StringUtils.isEmpty(usernamePattern) ||
                    !StringUtils.isEmpty(usernamePattern) && StringUtils.isEmpty(username);
        }

        private boolean isUserScope() {
            if (StringUtils.isEmpty(scope)) {
                return !StringUtils.isEmpty(username) || !StringUtils.isEmpty(usernamePattern);
            }
            return scope.contains("applied-permissions/user");
        }

        private boolean isGroupScope() {
            // Called only from validateScope after the empty-scope return, so scope is non-empty
            // here.
            return scope.contains("applied-permissions/groups:") || !StringUtils.isEmpty(groupsPattern);
        }
    }
}
