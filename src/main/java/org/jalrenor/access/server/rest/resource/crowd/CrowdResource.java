/*
 * Admin endpoints under /v1/crowd that store and read the Crowd integration setting. A PUT checks
 * admin and, only when integration is enabled, requires the URL, application name and password. It
 * then maps the body to a CrowdSetting through CrowdRestMapper, which decrypts the password, and
 * saves it. The saved setting is mapped back for the response, with the password encrypted and the
 * cookie key taken from AccessCrowdClientSupplier. A GET returns the stored setting, or
 * CrowdService.DEFAULT_SETTING when none exists.
 */
package org.jalrenor.access.server.rest.resource.crowd;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.rest.filter.Entitled;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClientSupplier;
import org.jalrenor.access.server.service.auth.crowd.CrowdService;
import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/v1/crowd")
public class CrowdResource {
    public static final String CROWD_PATH = "/v1/crowd";
    private final AuthorizationService authorizationService;
    private final CrowdService crowdService;
    private final CrowdRestMapper mapper;
    private final CryptoService cryptoService;
    private final AccessCrowdClientSupplier accessCrowdClientSupplier;

    public CrowdResource(AuthorizationService authorizationService, CrowdService crowdService, CrowdRestMapper mapper,
        CryptoService cryptoService, AccessCrowdClientSupplier accessCrowdClientSupplier) {
        this.authorizationService = authorizationService;
        this.crowdService = crowdService;
        this.mapper = mapper;
        this.cryptoService = cryptoService;
        this.accessCrowdClientSupplier = accessCrowdClientSupplier;
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Entitled(subscriptionType = SubscriptionType.PRO, license = Product.Type.COMMERCIAL,
        saasLicense = Product.Type.COMMERCIAL)
    public Response upsertCrowdSetting(@Nonnull CrowdSettingRestModel crowdSetting) {
        // The admin check comes first, so a non-admin caller never reaches validation or the save.
        authorizationService.assertAdmin();

        validateSetting(crowdSetting);
        // The mapper uses cryptoService to decrypt the incoming password, so the entity carries
        // the decrypted value.
        CrowdSetting setting = mapper.toEntity(crowdSetting, cryptoService);
        crowdService.upsertCrowdSetting(setting);

        // The response is built from the saved entity, so its password is re-encrypted and its
        // customCookieTokenKey comes from the supplier, whatever the request sent.
        return Response.ok(mapper.toRestModel(setting, cryptoService, accessCrowdClientSupplier)).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCrowdIntegration() {
        authorizationService.assertAdmin();
        // With nothing stored, the default setting goes through the same mapping, so the response
        // has the same shape either way.
        CrowdSetting crowdSetting = crowdService.getCrowdSetting().orElse(CrowdService.DEFAULT_SETTING);
        return Response.ok(mapper.toRestModel(crowdSetting, cryptoService, accessCrowdClientSupplier)).build();
    }

    private void validateSetting(CrowdSettingRestModel crowdSetting) {
        // With integration disabled, blank fields are accepted, so the integration can be switched
        // off without credentials.
        if (crowdSetting.isEnableIntegration()) {
            ArgUtils.requireNonBlank(crowdSetting.getServerUrl(), "URL is empty");
            ArgUtils.requireNonBlank(crowdSetting.getApplicationName(), "Application name is empty");
            ArgUtils.requireNonBlank(crowdSetting.getPassword(), "Password is empty");
        }
    }
}
