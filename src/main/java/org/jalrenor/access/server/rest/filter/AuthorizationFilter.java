package org.jalrenor.access.server.rest.filter;

import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.jalrenor.access.common.PermissionScope;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Created per annotated method by AuthurizationDynamicFeature; enforces the Authorized settings on
 * requests and clears impersonation on responses.
 */
public class AuthorizationFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private final Logger log = LoggerFactory.getLogger(AuthorizationFilter.class);

    private final AuthorizationService authorizationService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final Authorized context;

    public AuthorizationFilter(AuthorizationService authorizationService, ProjectAdminAuthenticator projectAdminAuthenticator, Authorized authorized) {
        this.authorizationService = authorizationService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.context = authorized;
    }

    @NotNull
    private Set<Function<CustomData, Boolean>> getUserProperties(UserProperty[] userProperties) {
        // No properties means no custom-data rule to check.
        return userProperties == null ?
                Collections.emptySet() :
                Arrays.stream(userProperties)
                        .map(this::userPropertyEquator)
                        .collect(Collectors.toSet());
    }

    private Function<CustomData, Boolean> userPropertyEquator(UserProperty userProperty) {
        // get the property value
        return customData -> evaluateCustomData(userProperty, customData) == userProperty.value();
    }

    private boolean evaluateCustomData(UserProperty userProperty, CustomData customData) {
        // A missing datum falls back to defaultValue; any string other than "true" (ignoring case)
        // reads as false.
        return Optional.ofNullable(customData.get(userProperty.key().name()))
                .map(CustomDatum::getValue)
                .map(Boolean::parseBoolean)
                .orElse(userProperty.defaultValue());
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // The switch has no default, so an AuthorizationType without a case here performs no
        // check.
        switch (context.value()) {
            case SERVICE:
                authorizationService.assertServiceAdmin();
                break;
            case ADMIN:
                authorizationService.assertAdmin();
                break;
            case ANY_PROJECT_ADMIN:
                projectAdminAuthenticator.assertAnyProjectAdmin();
                break;
            case PROJECT_ADMIN:
                assertProjectAdmin(requestContext.getUriInfo());
                break;
            case IMPERSONATION:
                authorizationService.assertImpersonationToken(getUserProperties(context.customData()));
                break;
            case IMPERSONATION_ADMIN:
                authorizationService.assertImpersonationAdminOrServiceAdmin();
                break;
            case IMPERSONATION_ANY_PROJECT_ADMIN:
                // If the requester is an admin in any project, it is allowed.
                projectAdminAuthenticator.assertAnyProjectAdmin();
                // If the requester is a service admin, there is no need to check if the token is an impersonation token.
                if (!authorizationService.isServiceAdmin()) {
                    // Reached only after assertAnyProjectAdmin returned, so a requester who is not
                    // a service admin needs both checks.
                    authorizationService.assertImpersonationToken(getUserProperties(context.customData()));
                }
                break;
            case IMPERSONATION_PROJECT_ADMIN:
                // If the requester is an admin in the requested project, it is allowed.
                assertProjectAdmin(requestContext.getUriInfo());
                // If the requester is a service admin, there is no need to check if the token is an impersonation token.
                if (!authorizationService.isServiceAdmin()) {
                    // Reached only after the project admin check passed, so both checks apply
                    // unless the requester is a service admin.
                    authorizationService.assertImpersonationToken(getUserProperties(context.customData()));
                }
                break;
        }
    }

    /**
     * Asserts that the user has project admin authorization.
     * Performs multiple authorization checks based on the configuration:
     *
     * 1. If no project key is provided, checks admin authorization
     * 2. If project key is provided, checks project-specific authorization
     *
     * If project admin assertion fails, and {@link Authorized#allowedScope()} is provided,
     * attempts to authorize using provided scopes.
     *
     * @param uriInfo the URI information containing path and query parameters
     * @throws ForbiddenException if user is not authorized
     */
    private void assertProjectAdmin(UriInfo uriInfo) {
        // Without a resolvable project key the endpoint requires admin.
        resolveProjectKey(uriInfo).ifPresentOrElse(
            this::handleProjectKeyAuthorization,
            authorizationService::assertAdmin
        );
    }

    /**
     * Handles project-specific authorization with fallback to scope-based authorization
     */
    private void handleProjectKeyAuthorization(String projectKey) {
        try {
            checkProjectAdmin(projectKey);
        } catch (Exception e) {
            // Any failure of the project admin check, not only a forbidden one, falls back to the
            // allowed scopes.
            String[] allowedScope = context.allowedScope();
            if (ArrayUtils.isNotEmpty(allowedScope)) {
                checkScopesAuthorization(allowedScope, projectKey);
            } else {
                log.warn("Error while checking project admin for projectKey: {}", projectKey, e);
                // With no fallback scopes the original exception propagates unchanged.
                throw e;
            }
        }
    }

    /**
     * Checks authorization against provided scopes
     */
    private void checkScopesAuthorization(String[] scopes, String projectKey) {
        // Scopes are tried in order and the first granted one ends the check.
        for (String scope : scopes) {
            // Example: scope "a/${projectKey}" with key "p1" becomes "a/p1"; other ${...}
            // variables stay as written.
            String substitutedScope = StringSubstitutor.replace(scope, Map.of("projectKey", projectKey));
            if (tryScopeAuthorization(substitutedScope, projectKey)) {
                return;
            }
        }
        throw new ForbiddenException("User does not have permission to access project " + projectKey);
    }

    /**
     * Attempts authorization with a single scope
     */
    private boolean tryScopeAuthorization(String scope, String projectKey) {
        // Only ForbiddenException means trying the next scope; any other failure, including from
        // parsing, propagates.
        try {
            authorizationService.assertCanDo(PermissionScope.parse(scope));
            return true;
        } catch (ForbiddenException e) {
            log.debug("User does not have permission to access project-key: {} with scope: {}",
                    projectKey, scope);
            return false;
        }
    }

    private void checkProjectAdmin(String pk) {
        // Order matters: the default project shortcut comes first, then manageProjectResources
        // over manageProjectMembers when both are set. The key must equal "default" exactly.
        if (context.allowDefaultForProjectAdmin() && "default".equals(pk)) {
            projectAdminAuthenticator.assertAnyProjectAdmin();
            return;
        } else if (context.manageProjectResources()) {
            projectAdminAuthenticator.assertLoggedInCanManageResource(pk);
            return;
        } else if (context.manageProjectMembers()) {
            projectAdminAuthenticator.assertLoggedInCanManageMembers(pk);
            return;
        }
        projectAdminAuthenticator.assertLoggedInProjectAdmin(pk);
    }

    private Optional<String> resolveProjectKey(UriInfo uriInfo) {
        // Path parameter first; a blank name or blank value falls through to the query parameter,
        // and both blank gives empty.
        return Optional.ofNullable(context.projectKeyPathParam())
                .filter(StringUtils::isNotBlank)
                .map(uriInfo.getPathParameters()::getFirst)
                .filter(StringUtils::isNotBlank)
                .or(() -> Optional.ofNullable(context.projectKeyQueryParam())
                        .filter(StringUtils::isNotBlank)
                        .map(uriInfo.getQueryParameters()::getFirst)
                        .filter(StringUtils::isNotBlank));
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        // Clears any impersonation set up while handling the request.
        authorizationService.logoutImpersonatedUser();
    }
}
