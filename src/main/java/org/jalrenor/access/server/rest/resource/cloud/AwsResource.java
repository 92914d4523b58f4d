/*
 * Handles /v1/aws. A logged-in user exchanges their identity for a token tied to their IAM role,
 * and admins set, read and remove a user's role mapping. Token exchange skips the Authorized
 * filter but loads the worker context. It then rejects the literal user "anonymous" and any user
 * with no role mapping before calling AwsService. The role endpoints are limited to ADMIN and pass
 * straight through to AwsService.
 */
package org.jalrenor.access.server.rest.resource.cloud;

import jakarta.validation.Valid;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.filter.LoadWorkerContext;
import org.jalrenor.access.server.rest.filter.SkipAuthorization;
import org.jalrenor.access.server.security.authentication.SecurityContextUtils;
import org.jalrenor.access.server.service.cloud.aws.AwsService;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/v1/aws")
public class AwsResource {
    private final AwsService service;

    public AwsResource(AwsService service) {
        this.service = service;
    }

    @POST
    @Path("/token")
    @Produces({MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    @SkipAuthorization
    @LoadWorkerContext
    public Response tokenExchange(@Valid TokenRequestRestModel tokenRequestRestModel) {
        String username = SecurityContextUtils.getLoggedInUser().getUsername();
        // The unauthenticated identity is rejected with a 400 before any role lookup.
        if (username.equals("anonymous")) {
            throw new BadRequestException("Anonymous user is not allowed");
        }
        // Checking for the role first means the exchange runs only for users who have a mapping;
        // other users get ForbiddenException.
        if (!service.hasUserIamRole(username)) {
            throw new ForbiddenException("IAM Role missing");
        }
        // Both fields can be null, because validation only bounds them when they are present.
        TokenResponseModel token = service.tokenExchange(
            username,
            tokenRequestRestModel.expiresIn(),
            tokenRequestRestModel.description()
        );

        return Response.ok(token).build();
    }

    @PUT
    @Path("/iam_role")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    @Authorized(AuthorizationType.ADMIN)
    public Response setAssumeRole(@Valid AssumedRoleRestModel assumedRole) {
        // Returns 204 with no body once the mapping is stored; the ARN pattern has already been
        // checked by @Valid.
        service.setUserIamRole(assumedRole.username(), assumedRole.iamRole());
        return Response.noContent().build();
    }

    @GET
    @Path("/iam_role/{username}")
    @Produces({MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    @Authorized(AuthorizationType.ADMIN)
    public Response getAssumeRole(@PathParam("username") String username) {
        // Whatever the service returns for the user is placed in the response as is, and the
        // response is not validated.
        String role = service.getUserIamRole(username);
        return Response.ok(new AssumedRoleRestModel(username, role)).build();
    }

    @DELETE
    @Path("/iam_role/{username}")
    @Produces({MediaType.APPLICATION_JSON + "; charset=UTF-8"})
    @Authorized(AuthorizationType.ADMIN)
    public Response deleteAssumeRole(@PathParam("username") String username) {
        // Responds 204 whatever the service did.
        service.removeUserIamRole(username);
        return Response.noContent().build();
    }
}
