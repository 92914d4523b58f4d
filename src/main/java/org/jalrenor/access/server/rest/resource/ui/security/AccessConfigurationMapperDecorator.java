/*
 * Adds to the security-settings UI response the data that the field mapping alone can't produce.
 * toUiResponse first lets the delegate mapper build the response. It then adds the users
 * whitelisted for basic authentication and decides whether the disable-basic-auth checkbox is
 * grayed out, based on the Crowd, HTTP SSO, LDAP and SAML integrations.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import java.util.List;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.model.authentication.HttpSsoSetting;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.jalrenor.access.server.service.auth.crowd.CrowdService;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoSettingService;
import org.jalrenor.access.server.service.auth.ldap.LdapSettingService;
import org.jalrenor.access.server.service.auth.saml.SamlService;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AccessConfigurationMapperDecorator implements AccessConfigurationMapper {

    @Autowired
    @Qualifier("delegate")//the generated mapper this decorator wraps
    private AccessConfigurationMapper delegate;
    @Autowired
    private CrowdService crowdService;
    @Autowired
    private LdapSettingService ldapSettingService;
    @Autowired
    private HttpSsoSettingService httpSsoSettingService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private SamlService samlService;

    @Override
    public SecurityConfigResponse toUiResponse(AccessConfiguration configuration) {
        SecurityConfigResponse uiResponse = delegate.toUiResponse(configuration);

        // Users are found by the custom data key basicAuthWhiteListed, and Stream.toList gives an
        // unmodifiable list.
        List<String> whiteList = usersService.findUsersByCustomData("basicAuthWhiteListed").stream().toList();
        // The response is rebuilt through its builders, so only the whitelist and the grayed-out
        // flag change.
        return uiResponse.toBuilder()
            .authentication(uiResponse.getAuthentication().toBuilder()
                .whiteListUsers(whiteList)
                .build())
            .disableBasicAuthCheckboxGrayedOut(!canDisableBasicAuth())
            .build();
    }

    /**
     * True when any external sign-in source is active. Because && binds tighter than ||, SAML
     * counts only if it is enabled in general and at least one setting is integrated. For example,
     * SAML on globally with no integrated setting, and nothing else active, gives false, so the
     * checkbox is grayed out.
     */
    private boolean canDisableBasicAuth() {
        return crowdService.getCrowdSetting().map(CrowdSetting::isEnable).orElse(false)
            || httpSsoSettingService.getHttpSsoSettings().map(HttpSsoSetting::isHttpSsoProxied).orElse(false)
            || ldapSettingService.list().stream().anyMatch(LdapSetting::isEnabled)
            || samlService.getGeneralSettings().isEnable() && samlService.list().stream().anyMatch(SamlSetting::enableIntegration);
    }
}
