/*
 * Checks UiSecurityResource.updateSecurityConfig under a trial system configuration. Every
 * collaborator is mocked except the two answers of the configuration pool. The setup hands the
 * resource one AccessConfiguration instance through the internal configuration service, so a test
 * that changes that instance before calling changes the state the update is judged against. JUnit
 * builds a new test instance for each test, so each one starts from a fresh configuration.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.jalrenor.access.server.service.auth.saml.SamlService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.configuration.ConfigurationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.user.UsersService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rule of a SaaS trial (which this self-hosted server never is, so its configuration is
 * replaced here): anonymous access may be kept on or turned off, never turned on.
 */
class UiSecurityResourceTrialTest {

    /**
     * Passed to the resource through the internal configuration service built in trial(); its
     * security section is the current state that an update is compared with.
     */
    private final AccessConfiguration configuration = new AccessConfiguration();
    private UiSecurityResource resource;

    @BeforeEach
    void trial() {
        InternalConfigurationServicePool pool = mock(InternalConfigurationServicePool.class);
        when(pool.getSystemConfiguration()).thenReturn(new SystemConfiguration(true, false, true));
        when(pool.getInternalConfigurationService()).thenReturn(new AccessInternalConfigurationService(configuration, false));
        UsersService usersService = mock(UsersService.class);
        // Answers the lookup of users by this custom-data key with an empty list.
        when(usersService.findUsersByCustomData("basicAuthWhiteListed")).thenReturn(List.of());
        resource = new UiSecurityResource(mock(AuthorizationService.class), pool, mock(SecurityConverter.class), mock(ConfigurationService.class),
                mock(ProjectAdminAuthenticator.class), mock(SamlService.class), mock(SamlAuthenticationUrlMapper.class), usersService,
                mock(OAuthProvidersUrlMapper.class), mock(OAuthProvidersService.class));
    }

    /**
     * Builds a request that sets only the anonymous-access flag; null leaves the flag unset in the
     * request.
     */
    private static UpdateConfigRequest anonymousAccess(Boolean enabled) {
        return UpdateConfigRequest.builder().anonymousAccessEnabled(enabled).build();
    }

    @Test
    void aTrialMayNotTurnAnonymousAccessOn() {
        assertThrows(BadRequestException.class, () -> resource.updateSecurityConfig(anonymousAccess(true)));
        // With anonymous access off, a request that keeps it off (false) or does not touch it
        // (null) is accepted with status 200.
        assertEquals(200, resource.updateSecurityConfig(anonymousAccess(false)).getStatus());
        assertEquals(200, resource.updateSecurityConfig(anonymousAccess(null)).getStatus());
    }

    @Test
    void aTrialMayKeepAnonymousAccessOn() {
        // Turns anonymous access on in the shared configuration first, so a request for true keeps
        // the current value rather than turning it on.
        configuration.getSecurity().setAnonymousAccessEnabled(true);
        assertEquals(200, resource.updateSecurityConfig(anonymousAccess(true)).getStatus());
    }
}
