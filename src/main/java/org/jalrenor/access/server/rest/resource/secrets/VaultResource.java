/*
 * REST endpoints under /v1/vault list, save, delete and test vault connection configurations, and
 * each hands the work to the vault service. Every endpoint first requires an admin caller. All of
 * them except delete then also check entitlement, so delete is the only one that does not depend
 * on the license. The entitlement check is chosen per call by a system configuration flag. One
 * path uses the entitlement service with a requirement built once in the constructor. The other
 * uses connect entitlements and license type. A failed check surfaces as ForbiddenException, and
 * connection test results map to HTTP status codes.
 */
package org.jalrenor.access.server.rest.resource.secrets;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.error.ErrorsModel;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.entitlements.Requirement;
import org.jalrenor.access.server.service.entitlements.Result;
import org.jalrenor.access.server.service.license.JFConnectEntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.access.server.service.secrets.VaultConfigurationWrapper;
import org.jalrenor.access.server.service.secrets.VaultService;
import org.jalrenor.access.server.service.secrets.VaultTestConnectionResult;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/v1/vault")
public class VaultResource {
    private final AuthorizationService authorizationService;
    private final LegacyLicenseService licenseService;
    private final VaultService vaultService;
    private final EntitlementService entitlementService;
    /**
     * Used only by the new entitlement flow. Its minimum subscription and license types also
     * supply the text of the Forbidden messages.
     */
    private final Requirement requirement;
    private final JFConnectEntitlementsService jfConnectEntitlementsService;
    private final MultiTenantService multiTenantService;
    private final InternalConfigurationServicePool configurationService;

    public VaultResource(AuthorizationService authorizationService, LegacyLicenseService licenseService, VaultService vaultService,
                         EntitlementService entitlementService, JFConnectEntitlementsService jfConnectEntitlementsService,
                         MultiTenantService multiTenantService, InternalConfigurationServicePool configurationService) {
        this.authorizationService = authorizationService;
        this.licenseService = licenseService;
        this.vaultService = vaultService;
        this.entitlementService = entitlementService;
        this.jfConnectEntitlementsService = jfConnectEntitlementsService;
        this.multiTenantService = multiTenantService;
        this.configurationService = configurationService;

        // The entitlement name is the same one the legacy flow asks JFConnect about, so both flows
        // gate the same feature.
        this.requirement = Requirement.builder()
                .entitlementName("vault_integration")
                .minSubscriptionType(SubscriptionType.ENTERPRISE_XRAY_TEAM)
                .minLicenseType(Product.Type.ENTERPRISE)
                .isAllowedInTrail(true)
                .build();
    }

    @GET
    @Path("configs")
    @Produces("application/json; charset=UTF-8")
    public Response getConfigs() {
        // The admin check runs before the license check, so a non-admin is rejected by the
        // authorization service whatever the license.
        authorizationService.assertAdmin();
        assertSufficientLicense();
        return Response.ok(vaultService.getConfigs()).build();
    }

    @PUT
    @Path("configs/{vaultKey}")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response saveConfig(@PathParam("vaultKey") String vaultKey, VaultConfigurationWrapper vaultConfigurationWrapper) {
        authorizationService.assertAdmin();
        assertSufficientLicense();
        // The key from the path replaces any key sent in the body, so the URL decides which
        // configuration is saved.
        vaultConfigurationWrapper = vaultConfigurationWrapper.toBuilder()
                .key(vaultKey)
                .build();

        return Response.ok(vaultService.saveConfig(vaultConfigurationWrapper)).build();
    }

    @DELETE
    @Path("configs/{vaultKey}")
    public Response deleteConfig(@PathParam("vaultKey") String vaultKey) {
        // No license check here, unlike the other endpoints, so an admin can delete a
        // configuration even when entitlement is missing.
        authorizationService.assertAdmin();
        vaultService.deleteConfig(vaultKey);
        return Response.noContent().build();
    }

    @POST
    @Path("configs/test")
    public Response testConfig(VaultConfigurationWrapper vaultConfigurationWrapper) {
        authorizationService.assertAdmin();
        assertSufficientLicense();
        VaultTestConnectionResult result = vaultService.testConfig(vaultConfigurationWrapper);

        Response response;
        // SUCCESS gives 204 with no body. UNEXPECTED_ERROR gives 500 with an empty error message.
        // Every other result falls through to 400 via badRequest.
        switch (result.getResult()) {
            case SUCCESS:
                response = Response.noContent().build();
                break;
            case UNEXPECTED_ERROR:
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ErrorsModel.builder().error("INTERNAL_SERVER_ERROR", "").build())
                        .type("application/json; charset=UTF-8")
                        .build();
                break;
            default:
                response = badRequest();
        }
        return response;
    }

    /**
     * Builds the 400 response for a failed connection test. The message is fixed and carries no
     * detail from the test result.
     */
    private Response badRequest() {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(ErrorsModel.builder().error("BAD_REQUEST", "Connection configuration failed").build())
                .type("application/json; charset=UTF-8")
                .build();
    }

    /**
     * The system configuration flag is read on each call and picks between the requirement-based
     * flow and the legacy one.
     */
    private void assertSufficientLicense() {
        if (configurationService.getSystemConfiguration().useNewEntitlementFlow()) {
            Result result = entitlementService.isEntitled(requirement);
            if (!result.isEntitled()) {
                log.debug("Bad request to Vault endpoint: {} entitlement isn't present.", requirement);

                // The entitlement type of the failed result picks the message. A missing
                // subscription names the minimum subscription type, a missing license names the
                // minimum license type, and any other type names the entitlement.
                switch (result.entitlementType()) {
                    case SUBSCRIPTION:
                        throw new ForbiddenException(requirement.minSubscriptionType() + " subscription or above is required for Vault integration.");
                    case LICENSE:
                        throw new ForbiddenException(requirement.minLicenseType() + " license or above is required for Vault integration.");
                    default:
                        throw new ForbiddenException("Not entitled - " + requirement.entitlementName());
                }
            }
        } else {
            assertSufficientLicenseOld();
        }
    }

    // Legacy flow: JFConnect entitlement decides when known, otherwise the license type does
    private void assertSufficientLicenseOld() {
        // In multi-tenant mode the legacy check returns at once, so any admin passes.
        if (multiTenantService.isEnabled()) {
            return;
        }
        // A null answer leaves the decision to the license checks below. True passes and false is
        // refused with 403, without consulting the license.
        Boolean isEntitled = jfConnectEntitlementsService.isEntitled("vault_integration");
        if (isEntitled != null) {
            if (!isEntitled) {
                throw new ForbiddenException("Not entitled - vault_integration");
            }
            return;
        }

        // Enterprise passes only when the subscription type is NONE, while Enterprise-X and
        // Enterprise-Plus pass whatever the subscription. For example, an Enterprise license with
        // a subscription type other than NONE, and neither X nor Plus, is refused.
        boolean allowedByLicense = (licenseService.isEnterprise()
                && licenseService.getSubscriptionType() == SubscriptionType.NONE)
                || licenseService.isEnterpriseX()
                || licenseService.isEnterprisePlus();

        if (!allowedByLicense) {
            // With no subscription type the message asks for Enterprise, otherwise for
            // Enterprise-X. This follows the check above, where plain Enterprise only suffices
            // without a subscription.
            String minimalLicense = licenseService.getSubscriptionType() == SubscriptionType.NONE
                    ? "Enterprise"
                    : "Enterprise-X";
            log.debug("Bad request to Vault endpoint: {} license or above isn't present.", minimalLicense);
            throw new ForbiddenException(minimalLicense + " license or above is required for Vault integration.");
        }

    }
}
