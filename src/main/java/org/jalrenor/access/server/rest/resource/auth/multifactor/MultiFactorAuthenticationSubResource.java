/*
 * Exposes multi-factor authentication as JAX-RS endpoints, each of which logs the request,
 * delegates to the injected service and turns the result into an HTTP response. Per-user status
 * can be read or reset by username in the path. One shared authenticator configuration can be read
 * or replaced. Each named authenticator has an enroll and a verify call, with the username carried
 * in the JSON body. No endpoint keeps state of its own; everything lives behind the service.
 */
package org.jalrenor.access.server.rest.resource.auth.multifactor;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.rest.auth.EnrollUserRequest;
import org.jalrenor.access.rest.auth.MFAConfig;
import org.jalrenor.access.rest.auth.VerifyUserRequest;
import org.jalrenor.access.rest.user.EnrollUserResponse;
import org.jalrenor.access.rest.user.UserMFAStatusResponse;
import org.jalrenor.access.server.config.immutable.ConfigMultiFactorAuthentication;
import org.jalrenor.access.server.service.auth.multifactor.MultiFactorAuthenticationService;
import org.jalrenor.access.server.service.auth.multifactor.UserEnrollData;
import org.jalrenor.access.user.UserMFAStatus;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class MultiFactorAuthenticationSubResource {

    /**
     * Sole collaborator, injected through the constructor by Spring; every endpoint reads and
     * changes state only through it.
     */
    private final MultiFactorAuthenticationService mfaService;

    public MultiFactorAuthenticationSubResource(MultiFactorAuthenticationService mfaService) {
        this.mfaService = mfaService;
    }

    @GET
    @Path("{username}/status")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getMfaStatus(@PathParam("username") String username) {
        log.debug("Got status request for user `{}`", username);
        UserMFAStatus userMfaStatus = mfaService.resolveUserStatus(username);
        log.debug("'{}' multi-factor authentication status is '{}'", username, userMfaStatus);
        // The status enum goes out as its constant name string, wrapped in a one-field JSON
        // object.
        return Response
                .ok(UserMFAStatusResponse.builder().status(userMfaStatus.name()).build())
                .build();
    }

    @DELETE
    @Path("{username}/status")
    public Response resetMfaStatus(@PathParam("username") String username) {
        log.debug("Got reset status request for user `{}`",username);
        mfaService.resetUserStatus(username);
        // Answers 205 Reset Content with no body, telling the client to discard any cached status
        // view.
        return Response.status(Response.Status.RESET_CONTENT).build();
    }

    @GET
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getMfaConfig() {
        log.debug("Retrieving multi-factor configuration");
        ConfigMultiFactorAuthentication mfaConfig = mfaService.getConfiguration();
        log.debug("Multi-factor configuration is: {}", mfaConfig);
        // Only the authenticator list is copied from the service's configuration into the
        // response, so no other configuration field reaches the client.
        return Response.ok(MFAConfig.builder()
                .authenticators(mfaConfig.getAuthenticators())
                .build()).build();
    }

    @POST
    @Path("config")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setMfaConfig(MFAConfig mfaConfig) {
        log.debug("Got multi-factor configuration: {}", mfaConfig);
        // Only the incoming authenticator list is handed over, so the service's configuration is
        // replaced by exactly that list.
        mfaService.setConfiguration(mfaConfig.getAuthenticators());
        // Logs the request object again rather than re-reading the configuration from the service.
        log.debug("Multi-factor configuration is: {}", mfaConfig);
        return Response.noContent().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Path("{authenticator}/enroll")
    public Response enrollUser(@PathParam("authenticator") String authenticatorName,
                               EnrollUserRequest enrollUserRequest) {
        log.debug("Got enroll request: {}", enrollUserRequest);
        // The authenticator comes from the path and the username from the body, so one URL serves
        // every user of that authenticator.
        UserEnrollData userEnrollData = mfaService.enrollUser(authenticatorName, enrollUserRequest.getUsername());
        // Answers 201 Created with the enrollment key and barcode in the body and no Location
        // header.
        return Response.status(Response.Status.CREATED).entity(EnrollUserResponse
                .builder()
                .key(userEnrollData.getKey())
                .barcode(userEnrollData.getBarcode())
                .build()).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("{authenticator}/verify")
    public Response verifyUser(@PathParam("authenticator") String authenticatorName,
                               VerifyUserRequest verifyUserRequest) {
        log.debug("Got verify request: {}", verifyUserRequest);
        // The service call yields nothing here, so 204 No Content is returned whenever verifyUser
        // completes without throwing.
        mfaService.verifyUser(authenticatorName, verifyUserRequest.getUsername(), verifyUserRequest.getCode());
        return Response.noContent().build();
    }
}
