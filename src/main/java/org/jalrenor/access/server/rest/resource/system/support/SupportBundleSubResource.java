/*
 * Serves a POST endpoint that builds a support bundle and returns it. It first requires the caller
 * to be a service admin, then gives the bundle a timestamp id if the request left the id blank.
 * Next it asks SupportBundleService to generate the bundle for the node and service named in the
 * request headers, and returns the bundle content with status 201. Finally it asks the service to
 * delete the bundle under that same id, whether generation succeeds or throws.
 */
package org.jalrenor.access.server.rest.resource.system.support;

import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.support.SupportBundleResponseContext;
import org.jalrenor.access.server.support.SupportBundleService;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Rest API resource for generating Access Support Bundle
 */
@Component
public class SupportBundleSubResource {

    private static final Logger log = LoggerFactory.getLogger(SupportBundleSubResource.class);
    /**
     * Formats the fallback bundle id as eight date digits, six time digits and three millisecond
     * digits, separated by hyphens.
     */
    private String SUPPORT_BUNDLE_TIMESTAMP_PATTERN = "yyyyMMdd-HHmmss-SSS";

    private SupportBundleService supportBundleService;
    private AuthorizationService authorizationService;

    @Autowired
    public SupportBundleSubResource(final SupportBundleService supportBundleService, AuthorizationService authorizationService) {
        this.supportBundleService = supportBundleService;
        this.authorizationService = authorizationService;
    }

    /**
     * Headers that the request does not send arrive as null and are passed on to the service
     * unchanged; the admin check runs before the try block, so a rejected caller never reaches the
     * delete.
     */
    @POST
    @Path("bundle")
    @Produces(MediaType.APPLICATION_JSON)
    public Response generateServiceBundle(SupportBundleConfig bundleInfo,
                                          @HeaderParam("X-Artifactory-Node-Id") String nodeId,
                                          @HeaderParam("X-Artifactory-Service-Id") String serviceId) {
        // Verify service admin
        authorizationService.assertServiceAdmin();

        log.info("Start collecting access support bundle");
        // The generated id is written back into bundleInfo, so generate and the later delete both
        // see the same id.
        if (StringUtils.isBlank(bundleInfo.getId())) {
            bundleInfo.setId(DateTime.now().toString(SUPPORT_BUNDLE_TIMESTAMP_PATTERN));
        }
        try {
            SupportBundleResponseContext responseContext =
                    supportBundleService.generate(bundleInfo, nodeId, serviceId);
            // The content is placed in the response entity before the finally block runs the
            // delete.
            return Response.status(Response.Status.CREATED).entity(responseContext.getContent()).build();
        } finally {
            // Runs on both the success path and the exception path of generate, using the id fixed
            // above.
            supportBundleService.delete(bundleInfo.getId());
        }
    }
}
