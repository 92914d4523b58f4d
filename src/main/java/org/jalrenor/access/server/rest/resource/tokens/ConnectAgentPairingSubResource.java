/*
 * Exposes two POST endpoints that issue connect agent tokens. The pairing endpoint turns a blank
 * project key or device UUID into the wildcard "*", runs XSS validation on both values, and asks
 * ConnectAgentPairingService for a pairing token. The device endpoint defaults a missing expiry to
 * 0, validates the device UUID, and asks the same service for a device token. Both endpoints wrap
 * the returned string in ConnectAgentTokenResponse and reply with 200.
 */
package org.jalrenor.access.server.rest.resource.tokens;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.service.connect.ConnectAgentPairingService;
import org.jalrenor.common.validator.UserValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ConnectAgentPairingSubResource {

    private final ConnectAgentPairingService connectAgentPairingService;

    @Autowired
    public ConnectAgentPairingSubResource(ConnectAgentPairingService connectAgentPairingService) {
        this.connectAgentPairingService = connectAgentPairingService;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Path("/pairing")
    public Response createPairingToken(ConnectAgentPairingTokenRequest tokenRequest) {
        String projectKey = tokenRequest.getProjectKey();
        // StringUtils.isBlank is true for null, "" and whitespace such as "  ", and each of these
        // becomes "*".
        if (StringUtils.isBlank(projectKey)) {
            projectKey = "*";
        }
        String deviceUUID = tokenRequest.getDeviceUUID();
        if (StringUtils.isBlank(deviceUUID)) {
            deviceUUID = "*";
        }
        // Validation runs after the defaulting step, so a blank input is checked as "*" rather
        // than as its original value.
        UserValidator.validateXSS(projectKey, "projectKey");
        UserValidator.validateXSS(deviceUUID, "deviceUUID");
        String token = connectAgentPairingService.createConnectAgentPairingToken(projectKey, deviceUUID);

        ConnectAgentTokenResponse response = new ConnectAgentTokenResponse(token);
        return Response.ok(response).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Path("/device")
    public Response createDeviceToken(ConnectAgentDeviceTokenRequest tokenRequest) {
        String deviceUUID = tokenRequest.getDeviceUUID();
        Long expiresIn = tokenRequest.getExpiresIn();
        // When expires_in is omitted, the service receives 0; what 0 means is decided by
        // createDeviceToken.
        if (expiresIn == null) {
            expiresIn = 0L;
        }

        // Unlike the pairing endpoint, this one gives the device UUID no default, so a blank or
        // null value reaches validation and the service as sent.
        UserValidator.validateXSS(deviceUUID, "deviceUUID");
        String token = connectAgentPairingService.createDeviceToken(deviceUUID, expiresIn);

        ConnectAgentTokenResponse response = new ConnectAgentTokenResponse(token);
        return Response.ok(response).build();
    }
}
