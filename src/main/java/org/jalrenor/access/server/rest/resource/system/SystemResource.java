/*
 * Serves the system REST endpoints under /v1/system. Some methods answer directly from
 * SystemService, AuthorizationService, FeatureFlagService and the bootstrap state. Others are
 * sub-resource locators that hand the rest of the path to injected Spring beans. Most direct
 * endpoints make an authorization assertion before reading any state. The ping, version, liveness,
 * readiness and server_name endpoints are marked @NonTenantContext. Ping, readiness and liveness
 * report failure as 503, and server_name does so when the name is blank.
 */
package org.jalrenor.access.server.rest.resource.system;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.rest.system.ConnectionInfoImpl;
import org.jalrenor.access.rest.system.VersionModel;
import org.jalrenor.access.rest.system.featureflags.FeatureFlag;
import org.jalrenor.access.rest.system.featureflags.FeatureFlagsResponse;
import org.jalrenor.access.server.AccessServerBootstrap;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.rest.filter.NonTenantContext;
import org.jalrenor.access.server.rest.resource.system.backup.BackupSubResource;
import org.jalrenor.access.server.rest.resource.system.communication.federation.FederationSubResource;
import org.jalrenor.access.server.rest.resource.system.communication.sync.SyncSubResource;
import org.jalrenor.access.server.rest.resource.system.security.SecuritySubResource;
import org.jalrenor.access.server.rest.resource.system.support.SupportBundleSubResource;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.featureflags.FeatureFlagService;
import org.jalrenor.access.server.service.system.LivenessReadinessResponse;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.common.platform.SystemServiceInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/v1/system")
@Component
public class SystemResource {
    /**
     * Fixed value returned by the connection_info endpoint whatever the request holds.
     */
    private static final String ROUTER_CONNECTION_INFO = "localhost:8046";
    /**
     * Status code placed in the body of failing readiness and liveness responses.
     */
    public static final String UNAVAILABLE = "UNAVAILABLE";
    public static final String RESOURCES_HAVE_FAILED = "One or more of the dependent services/resources have failed";

    //Sub resources. Managed by Spring
    private final BackupSubResource backupSubResource;
    private final SyncSubResource syncSubResource;
    private final SystemService systemService;
    private final AuthorizationService authorizationService;
    private final AccessServerBootstrap accessServerBootstrap;
    private final FederationSubResource federationSubResource;
    private final SecuritySubResource securitySubResource;
    private final SupportBundleSubResource supportBundleSubResource;
    private final InternalAccessHome internalAccessHome;
    private final MultiTenantService multiTenantService;
    private final FeatureFlagService featureFlagService;

    /**
     * Request injected by JAX-RS for the current call; only getBaseURL reads it.
     */
    @Context
    private HttpServletRequest servletRequest;

    @Autowired
    public SystemResource(BackupSubResource backupSubResource, SyncSubResource syncSubResource,
                          SystemService systemService, AuthorizationService authorizationService,
                          AccessServerBootstrap accessServerBootstrap,
                          FederationSubResource federationSubResource, SecuritySubResource securitySubResource,
                          SupportBundleSubResource supportBundleSubResource, InternalAccessHome internalAccessHome,
                          MultiTenantService multiTenantService, FeatureFlagService featureFlagService) {
        this.backupSubResource = backupSubResource;
        this.syncSubResource = syncSubResource;
        this.systemService = systemService;
        this.authorizationService = authorizationService;
        this.accessServerBootstrap = accessServerBootstrap;
        this.federationSubResource = federationSubResource;
        this.securitySubResource = securitySubResource;
        this.supportBundleSubResource = supportBundleSubResource;
        this.internalAccessHome = internalAccessHome;
        this.multiTenantService = multiTenantService;
        this.featureFlagService = featureFlagService;
    }

    /**
     * Sub-resource locators: JAX-RS matches the rest of the path against the returned bean. None
     * of these locators makes an authorization check itself.
     */
    @Path("backup")
    public BackupSubResource backup() {
        return backupSubResource;
    }

    @Path("sync")
    public SyncSubResource sync() {
        return syncSubResource;
    }

    @Path("federation")
    public FederationSubResource federation() {
        return federationSubResource;
    }

    @Path("security")
    public SecuritySubResource security() {
        return securitySubResource;
    }

    @Path("support")
    public SupportBundleSubResource support() {
        return supportBundleSubResource;
    }

    /**
     * Returns the formatted service id as plain text without calling the authorization service.
     */
    @GET
    @Path("service_id")
    @Produces("text/plain")
    public Response serviceId() {
        return Response.ok(systemService.getAccessServiceId().getFormattedName()).build();
    }

    @GET
    @Path("server_name")
    @Produces("text/plain")
    @NonTenantContext
    public Response serverName() {
        // Only a service admin may read the server name.
        authorizationService.assertServiceAdmin();
        String serverName = systemService.getAccessServerName();
        // A null, empty or whitespace-only name yields 503 rather than an empty 200 body.
        return StringUtils.isNotBlank(serverName) ? Response.ok(serverName).build() : Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
    }

    @GET
    @Path("ping")
    @NonTenantContext
    public Response ping() {
        // With multi-tenancy on and no tenant context, the service id is left null, so it is
        // neither put in a header nor named in the error text.
        ServiceId accessServiceId = isSingleTenantOrTenantContextAvailable() ? systemService.getAccessServiceId() : null;
        String accessNodeId = systemService.getAccessNodeId();
        // A null bootstrap or one that is not ready ends in ServiceUnavailableException, so the
        // caller gets 503 with the service and node ids in the message.
        return Optional.ofNullable(accessServerBootstrap)
                .filter(AccessServerBootstrap::isReady)
                .map(bootstrap -> getPingResponse(accessServiceId, accessNodeId))
                .orElseThrow(() -> new ServiceUnavailableException(String.format(
                        "Error while trying to connect to service registry (Service Unavailable); Service id: [%s], Node Id: [%s]. Please review access service log for additional information",
                        accessServiceId == null ? "unavailable" : accessServiceId, accessNodeId)));
    }

    private boolean isSingleTenantOrTenantContextAvailable() {
        // True when multi-tenancy is off, or when it is on and a tenant context is present; on
        // with no context gives false.
        return !multiTenantService.isEnabled() || multiTenantService.getOptionalTenantContext().isPresent();
    }

    private Response getPingResponse(ServiceId serviceId, String nodeId) {
        Response.ResponseBuilder response = Response.ok("OK");
        // Identifying headers are added only when system configuration allows them or a user is
        // logged in, so an anonymous ping may get a bare "OK".
        if (internalAccessHome.getSysConf().helper().exposeApplicationHeaders() || authorizationService.getLoggedIn().isPresent()) {
            response.header("X-JFrog-Node-Id", nodeId);
            // A null service id (multi-tenant call without tenant context) omits this header and
            // keeps the node id header.
            if (serviceId != null) {
                response.header("X-JFrog-Service-Id", serviceId);
            }
        }
        return response.build();
    }

    @GET
    @Path("version")
    @NonTenantContext
    public Response version() {
        // Any authenticated caller may read the version, and no admin role is needed.
        authorizationService.assertAuthenticated();
        AccessVersion accessVersion = systemService.getVersion();
        return Response.ok(
                        VersionModel.builder()
                                .name(accessVersion.getName())
                                .revision(accessVersion.getRevision())
                                .timestamp(accessVersion.getTimestamp())
                                .build(),
                        "application/json; charset=UTF-8"
                )
                .build();
    }

    @GET
    @Path("service")
    @Produces("application/json; charset=UTF-8")
    public Response getServiceInfo() {
        // Requires a service admin, because the response reveals the base URL and server time
        // zone.
        authorizationService.assertServiceAdmin();
        ServiceId serviceId = systemService.getAccessServiceId();
        // Uses the JVM default zone at call time; under UTC the offset id is "Z" and the zone id
        // "UTC" or similar.
        ZonedDateTime zonedDateTime = ZonedDateTime.now();

        SystemServiceInfo model = new SystemServiceInfo(
                serviceId.getFormattedName(),
                serviceId.getServiceType(),
                getBaseURL(),
                zonedDateTime.getOffset().getId(),
                zonedDateTime.getZone().getId());

        return Response.ok(model, "application/json; charset=UTF-8").build();
    }

    @GET
    @Path("connection_info")
    @Produces("application/json; charset=UTF-8")
    @Deprecated
    public Response getConnectionInfo() {
        return Response.ok(new ConnectionInfoImpl(ROUTER_CONNECTION_INFO), "application/json; charset=UTF-8").build();
    }

    private String getBaseURL() {
        return servletRequest.getScheme() + "://" +
                servletRequest.getServerName() + ":" +
                servletRequest.getServerPort() +
                servletRequest.getContextPath();
    }

    @GET
    @Path("readiness")
    @NonTenantContext
    @Produces("application/json; charset=UTF-8")
    public Response readiness(@QueryParam("noCache") boolean noCache) {
        // A failed check returns 503 with UNAVAILABLE and the fixed message, and success returns
        // 200 with code "OK" and no message.
        if (!systemService.readiness(noCache)) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity(LivenessReadinessResponse.builder()
                            .code(UNAVAILABLE)
                            .message(RESOURCES_HAVE_FAILED)
                            .build())
                    .build();
        }
        return Response.ok(LivenessReadinessResponse.builder()
                .code("OK")
                .build(), "application/json; charset=UTF-8").build();
    }

    @GET
    @Path("liveness")
    @NonTenantContext
    @Produces("application/json; charset=UTF-8")
    public Response liveness() {
        // A present message means liveness failed, and that message is passed into the 503 body;
        // an empty Optional means alive.
        Optional<String> livenessMessage = systemService.liveness();
        if (livenessMessage.isPresent()) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity(LivenessReadinessResponse.builder()
                            .code(UNAVAILABLE)
                            .message(livenessMessage.get())
                            .build())
                    .build();
        }
        return Response.ok(LivenessReadinessResponse.builder()
                .code("OK")
                .build(), "application/json; charset=UTF-8").build();
    }

    @GET
    @Path("feature_flags")
    @Produces("application/json; charset=UTF-8")
    public Response getFeatureFlags() {
        // Any authenticated caller may list the feature flags.
        authorizationService.assertAuthenticated();
        // Each map entry becomes one FeatureFlag, in the map's iteration order; toList gives an
        // unmodifiable list.
        final List<FeatureFlag> featureFlags = featureFlagService.getFeatureFlags().entrySet().stream()
                .map(entry -> new FeatureFlag(entry.getKey(), entry.getValue()))
                .toList();
        return Response.ok(new FeatureFlagsResponse(featureFlags), "application/json; charset=UTF-8").build();
    }

}
