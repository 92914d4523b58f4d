/*
 * Serves the /ui/security REST endpoints: reading and replacing the security configuration,
 * reading project-level anonymous access and token values, and supplying login page data. Each
 * admin endpoint asserts the caller's role through the authorization service before it reads or
 * changes any configuration. An update first validates the request (trial anonymous access, token
 * expiry bounds). It then applies the request through an atomic update, in which the converter
 * maps it onto the mutable configuration, and afterwards syncs the user whitelist. Runtime
 * failures caused by a JSON mapping error are turned into bad requests.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import com.fasterxml.jackson.databind.JsonMappingException;

import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.rest.ui.security.LoginRelatedData;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.jalrenor.access.server.service.auth.saml.SamlService;
import org.jalrenor.access.server.service.configuration.ConfigurationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.common.ConfigurationUpdateException;
import org.springframework.stereotype.Component;

/**
 * Jersey resource for /ui/security
 */
@Slf4j
@Component
@Path("/ui/security")
public class UiSecurityResource {
    private final AuthorizationService authorizationService;
    /**
     * The pool supplies both the system configuration (SaaS and trial flags) and the internal
     * configuration service used to read and atomically update the security settings.
     */
    private final InternalConfigurationServicePool internalConfigurationService;
    private final SecurityConverter securityConverter;
    private final SamlService samlService;
    private final ConfigurationService configurationService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final SamlAuthenticationUrlMapper samlAuthenticationUrlMapper;
    private final UsersService usersService;
    private final OAuthProvidersUrlMapper oauthProvidersUrlMapper;
    private final OAuthProvidersService oauthProvidersService;

    public UiSecurityResource(AuthorizationService authorizationService,
                              InternalConfigurationServicePool internalConfigurationService,
                              SecurityConverter securityConverter,
                              ConfigurationService configurationService,
                              ProjectAdminAuthenticator projectAdminAuthenticator,
                              SamlService samlService,
                              SamlAuthenticationUrlMapper mapper, UsersService usersService,
                              OAuthProvidersUrlMapper oAuthProvidersUrlMapper, OAuthProvidersService oAuthProvidersService) {
        this.authorizationService = authorizationService;
        this.internalConfigurationService = internalConfigurationService;
        this.securityConverter = securityConverter;
        this.samlService = samlService;
        this.configurationService = configurationService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.samlAuthenticationUrlMapper = mapper;
        this.usersService = usersService;
        this.oauthProvidersUrlMapper = oAuthProvidersUrlMapper;
        this.oauthProvidersService = oAuthProvidersService;
    }

    /**
     * GET /ui/security/config
     *
     * @return Security configuration response
     */
    @GET
    @Path("config")
    @Produces("application/json; charset=UTF-8")
    public Response getSecurityConfig() {
        log.debug("getSecurityConfig request");
        // The role check runs before the converter builds the response, so no configuration is
        // assembled for a caller without the role.
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        return Response.ok(securityConverter.toUiResponse(), "application/json; charset=UTF-8").build();
    }

    /**
     * PUT /ui/security/config
     *
     * @param requestModel Model of the new security config request
     * @return Response about the security update status
     */
    @PUT
    @Path("config")
    @Produces("application/json; charset=UTF-8")
    public Response updateSecurityConfig(@NotNull UpdateConfigRequest requestModel) {

        log.debug("updateSecurityConfig request with model {}", requestModel);

        // The role check comes before any payload check, so a caller lacking the role gets the
        // authorization failure even for an empty body.
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        try {
            // This explicit check yields a BadRequestException with a readable message whether or
            // not the @NotNull constraint is enforced beforehand.
            if (requestModel == null) {
                throw new BadRequestException("Invalid payload; model is empty");
            }

            // Validate trial anonymous access permission
            validateAnonymousAccessIfTrial(requestModel.getAnonymousAccessEnabled());
            // Both validations run before the atomic update, so a rejected request leaves the
            // stored configuration untouched.
            validateTokenExpirationConfig(requestModel.getTokenExpiration());

            // Update the configuration
            internalConfigurationService.getInternalConfigurationService().atomicUpdateConfiguration(
                    mutableConfiguration -> securityConverter.toAccessConfig(mutableConfiguration, requestModel));
            // This runs after the atomic update has returned and outside it, so the whitelist is
            // written only once the configuration change has gone through.
            updateUsersWhiteList(requestModel.getAuthentication());

            log.debug("Successfully updated security with config {}", requestModel);

            return Response.ok(MessageModel.builder().message("Successfully updated security config").code("OK").build())
                    .build();
        } catch (ConfigurationUpdateException e) {
            // ConfigurationUpdateException is unchecked, since the method declares no throws.
            // Catching it first keeps it out of the RuntimeException branch below, and it is
            // rethrown wrapped in a new ConfigurationUpdateException.
            throw new ConfigurationUpdateException(e);
        } catch (RuntimeException e) {
            // Only a runtime failure whose direct cause is a JsonMappingException becomes a 400
            // carrying the cause's message; every other runtime exception propagates unchanged.
            if (e.getCause() instanceof JsonMappingException) {
                throw new BadRequestException("Invalid payload; " + e.getCause().getMessage(), e);
            }
            throw e;
        }
    }

    /**
     * Validate trial subscription's anonymous access permission
     * Show an error if trial subscription tries to enable anonymous access.
     *
     * @param anonymousAccessEnabled - anonymous access permission
     */
    private void validateAnonymousAccessIfTrial(Boolean anonymousAccessEnabled) {
        // In case of free trial, only allow disabling anonymous access
        // If anonymous access is already enabled, allow to disable it or keep it enabled
        // If anonymous access is not enabled, show an error to not allow enabling it
        SystemConfiguration config = internalConfigurationService.getSystemConfiguration();
        // Only a SaaS system on a trial subscription is restricted; any other system skips these
        // checks entirely.
        if (config.getIsSaas() && config.isSubscriptionTrial()) {
            // A null or false value is not a request to enable anonymous access, so it is always
            // accepted in trial mode.
            if (!Boolean.TRUE.equals(anonymousAccessEnabled)) {
                return;
            }

            // Check anonymous existing configuration
            AccessConfiguration accessConfiguration = internalConfigurationService.getInternalConfigurationService().getConfiguration();
            boolean currentlyEnabled = accessConfiguration.getSecurity().getAnonymousAccessEnabled();
            // Example: on a trial, a request with true is rejected when the stored setting is
            // false, and accepted when it is already true, so an existing enabled state can be
            // kept.
            if (!currentlyEnabled) {
                throw new BadRequestException("Enabling anonymous access is not allowed in trial mode.");
            }
        }
    }

    private void validateTokenExpirationConfig(TokenExpirationModel tokenExpiration) {
        // A request without a token expiration section skips every expiry check.
        if (tokenExpiration == null) {
            return;
        }
        Long defaultExpiry = tokenExpiration.getDefaultTokenExpiration();
        Long maxExpiry = tokenExpiration.getMaxTokenExpiry();
        validateNonNegativeValues(maxExpiry, "Maximum Token Expiry");
        validateNonNegativeValues(defaultExpiry, "Default Token Expiration");
        // The ordering check applies only when both values are present and positive. Example: max
        // 3600 and default 7200 is rejected, while max 0 and default 7200 passes because zero
        // skips the comparison.
        if (maxExpiry != null && defaultExpiry != null
                && maxExpiry > 0 && defaultExpiry > 0 && maxExpiry < defaultExpiry) {
            throw new BadRequestException("Maximum Token Expiry (" + maxExpiry + ") must be greater than or equal to Default Token Expiration (" + defaultExpiry + ")");
        }
    }

    private void validateNonNegativeValues(Long val, String fieldName) {
        // Null and zero pass; only negative values are rejected, with the field name placed into
        // the message.
        if (val != null && val < 0) {
            throw new BadRequestException(String.format("%s must be a non-negative integer", fieldName));
        }
    }

    /**
     * GET /ui/security/config/projects
     *
     * @return Projects security configuration response
     */
    @GET
    @Path("config/projects")
    @Produces("application/json; charset=UTF-8")
    public Response getProjectsSecurityConfig() {
        log.debug("getProjectsSecurityConfig request");
        // This check differs from the one on /config: service admin or impersonation token,
        // followed by a separate requirement that the caller is admin of at least one project.
        authorizationService.assertServiceAdminOrImpersonationToken();
        projectAdminAuthenticator.assertAnyProjectAdmin();
        // Only the allowAnonymousInProjects flag is read from the current configuration and
        // exposed to project admins.
        ProjectsSecurityConfigResponse projectsSecurityConfig = ProjectsSecurityConfigResponse.builder()
                .allowAnonymousInProjects(internalConfigurationService.getInternalConfigurationService().getConfiguration()
                        .getSecurity().getAllowAnonymousInProjects()).build();
        return Response.ok(projectsSecurityConfig, "application/json; charset=UTF-8").build();
    }

    /**
     * Returns the configuration token values.
     *
     * @return SecurityConfigValuesResponse - The system configuration token values
     */
    @GET
    @Path("config/tokenValues")
    @Produces("application/json; charset=UTF-8")
    public Response getSecurityConfigTokenValues() {
        authorizationService.assertServiceAdminOrImpersonationToken();
        projectAdminAuthenticator.assertAnyProjectAdmin();
        // The converter assembles the token values; this endpoint is gated by the same two checks
        // as config/projects.
        SecurityConfigValuesResponse configValues = securityConverter.getSecurityConfigTokenValues();
        return Response.ok(configValues, "application/json; charset=UTF-8").build();
    }

    /**
     * Fetches data required for login page
     *
     * @return LoginRelatedData
     */
    @GET
    @Path("loginRelatedData")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchLoginRelatedData() {
        log.debug("fetchLoginRelatedData with userLoginRequest");
        // No authorization assertion is made here, unlike the other endpoints; the result combines
        // configuration flags with OAuth and SAML login URL data.
        boolean disableRememberMe = configurationService.getDisableRememberMe();
        boolean passwordAutocompleteEnabled = configurationService.getPasswordAutocompleteEnabled();
        // canRememberMe is the inverse of the disableRememberMe setting, so disabled=true yields
        // canRememberMe=false.
        final LoginRelatedData.LoginRelatedDataBuilder loginRelatedDataBuilder = LoginRelatedData.builder()
                .canRememberMe(!disableRememberMe)
                .passwordAutocompleteEnabled(passwordAutocompleteEnabled);
        // The OAuth provider URL data and the SAML authentication URL data are each converted to
        // REST list models by their own mapper before being added.
        loginRelatedDataBuilder
                .oauthProvidersUrlData(oauthProvidersUrlMapper.toListRestModel(oauthProvidersService.getOAuthProvidersUrlData()));
        return Response.ok(loginRelatedDataBuilder
                .samlAuthenticationData(samlAuthenticationUrlMapper.toListRestModel(samlService.getAuthenticateUrlData()))
                .build()).build();
    }

    private void updateUsersWhiteList(AuthenticationModel authenticationModel) {
        // The whitelist is written when the request carries a non-empty list, or when users
        // already carry the basicAuthWhiteListed custom data. In the second case an empty or null
        // list is passed through as given. Example: request list empty and two users currently
        // whitelisted leads to setWhiteListUsers with the empty list; if both are empty, no write
        // happens. The user lookup runs only when the request list is null or empty.
        if (null != authenticationModel &&
                ((null != authenticationModel.getWhiteListUsers() && !authenticationModel.getWhiteListUsers().isEmpty()) ||
                !usersService.findUsersByCustomData("basicAuthWhiteListed").isEmpty())) {
                usersService.setWhiteListUsers(authenticationModel.getWhiteListUsers());
        }
    }
}
