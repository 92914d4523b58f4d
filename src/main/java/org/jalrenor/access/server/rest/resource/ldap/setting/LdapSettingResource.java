/*
 * Admin-only JAX-RS endpoints under /v1/ldap/settings to list, get, delete, create, replace and
 * test LDAP settings. Each handler logs the call, checks for an admin before reaching the service,
 * and converts between REST models and LdapSetting entities through the mapper. Because every
 * response goes back through the mapper, a stored manager password is returned only as a
 * placeholder. For that reason, replace refuses a body that still carries the placeholder in place
 * of a real password.
 */
package org.jalrenor.access.server.rest.resource.ldap.setting;

import jakarta.validation.Valid;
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

import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.rest.filter.TestConnection;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.ldap.LdapSettingService;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@Path(LdapSettingResource.LDAP_PATH)
public class LdapSettingResource {

    /**
     * Base path shared by every handler in this class; the test endpoint is nested below it as
     * /v1/ldap/settings/test.
     */
    public static final String LDAP_PATH = "/v1/ldap/settings";

    private final AuthorizationService authorizationService;
    private final LdapSettingService ldapSettingService;
    private final LdapSettingRestMapper mapper;

    public LdapSettingResource(AuthorizationService authorizationService, LdapSettingService ldapSettingService,
                               LdapSettingRestMapper mapper) {
        this.authorizationService = authorizationService;
        this.ldapSettingService = ldapSettingService;
        this.mapper = mapper;
    }

    @GET
    @Produces("application/json; charset=UTF-8")
    public List<LdapSettingRestModel> listLdapSettings() {
        log.debug("listLdapSettings request");
        // The admin check runs before the service is consulted, and the same order is kept in
        // every handler.
        authorizationService.assertAdmin();
        Collection<LdapSetting> ldapSettings = ldapSettingService.list();

        // Each entity is mapped separately, so every listed setting has its manager password
        // masked.
        return ldapSettings.stream()
                .map(mapper::toRestModel)
                .toList();
    }

    @GET
    @Path("{key}")
    @Produces("application/json; charset=UTF-8")
    public LdapSettingRestModel getLdapSetting(@PathParam("key") String key) {
        log.debug("getLdapSetting request. key: {}", key);
        authorizationService.assertAdmin();
        // An unknown key ends in NotFoundException, with the key included in the message.
        LdapSetting ldapSettings = ldapSettingService.get(key)
                .orElseThrow(() -> new NotFoundException("Ldap setting not found. key: " + key));

        return mapper.toRestModel(ldapSettings);
    }

    @DELETE
    @Path("{key}")
    @Produces("application/json; charset=UTF-8")
    public Response deleteLdapSetting(@PathParam("key") String key) {
        log.debug("deleteLdapSetting request. key: {}", key);
        authorizationService.assertAdmin();

        ldapSettingService.delete(key);

        // Answers 204 with no body once the service call returns.
        return Response.noContent().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createLdapSetting(@Valid LdapSettingRestModel ldapSettingRestModel) {
        log.debug("createLdapSetting: '{}'", ldapSettingRestModel);
        authorizationService.assertAdmin();

        LdapSetting ldapSetting = mapper.toEntity(ldapSettingRestModel);
        ldapSettingService.create(ldapSetting);
        // The answer is 201, carrying the mapped entity, so a password just created comes back as
        // the placeholder.
        return Response.status(Response.Status.CREATED).entity(mapper.toRestModel(ldapSetting)).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response replaceLdapSetting(LdapSettingRestModel ldapSettingRestModel) {
        log.debug("replaceLdapSetting: '{}'", ldapSettingRestModel.getKey());
        authorizationService.assertAdmin();

        LdapSetting ldapSetting = mapper.toEntity(ldapSettingRestModel);
        // A GET returns the placeholder for any non-blank manager password, and toEntity copies it
        // back unchanged. If a client sends a GET result straight back, the password would be the
        // placeholder, and without this check that placeholder would be stored. A body with no
        // search section skips the check.
        if ((ldapSetting.getSearch() != null) && LdapSettingRestMapper.LDAP_MANAGER_PASSWORD_PLACEHOLDER.equals(ldapSetting.getSearch().getManagerPassword())) {
            throw new IllegalArgumentException("LDAP password needs to be re-entered to allow changes " + "in LDAP settings.");
        }
        ldapSettingService.replace(ldapSetting);
        return Response.ok().entity(mapper.toRestModel(ldapSetting)).build();
    }

    @POST
    @Path("test")
    @Consumes(MediaType.APPLICATION_JSON)
    @TestConnection
    public Response testLdapSetting(LdapSettingRestModel ldapSettingRestModel) {
        log.debug("test Ldap Setting: '{}'", ldapSettingRestModel.getKey());
        authorizationService.assertAdmin();

        LdapSetting ldapSetting = mapper.toEntity(ldapSettingRestModel);
        // The setting is built from the request body and handed to the service's connection test;
        // a normal return gives 204.
        ldapSettingService.testConnection(ldapSetting);
        return Response.noContent().build();
    }
}
