/*
 * Offers two admin-only POST actions, encrypt and decrypt. Each one asks AuthorizationService to
 * assert that the caller is an admin and then calls CryptoService to act on the whole system. Like
 * the sync sub-resource, the class has no @Path of its own, so JAX-RS does not expose it as a root
 * resource. Each action returns a fixed OK MessageModel as UTF-8 JSON.
 */
package org.jalrenor.access.server.rest.resource.system.security;

import javax.annotation.Nonnull;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.security.CryptoService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecuritySubResource {
    private final AuthorizationService authorizationService;
    private final CryptoService cryptoService;


    @Autowired
    public SecuritySubResource(@Nonnull AuthorizationService authorizationService, CryptoService cryptoService) {
        this.authorizationService = authorizationService;
        this.cryptoService = cryptoService;
    }

    @POST
    @Path("encrypt")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response encrypt() {
        authorizationService.assertAdmin();
        cryptoService.encryptSystem();
        MessageModel message = new MessageModel("OK", "System encrypted successfully.", null);
        return Response.ok(message).type(MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    @POST
    @Path("decrypt")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response decrypt() {
        authorizationService.assertAdmin();
        cryptoService.decryptSystem();
        MessageModel message = new MessageModel("OK", "System decrypted successfully.", null);
        return Response.ok(message, MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }
}
