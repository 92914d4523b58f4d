/*
 * Serves the admin REST endpoints that list, read, create, replace, delete, test and reorder LDAP
 * settings. Every handler asserts that the caller is an impersonation admin or service admin, then
 * delegates to LdapSettingService. UiLdapSettingRestMapper turns request bodies into LdapSetting
 * entities and entities back into REST models. It takes CryptoService as context, so manager
 * passwords pass through decryptIfNeeded on the way in and encryptIfNeeded on the way out.
 */
package org.jalrenor.access.server.rest.resource.ui.ldap.setting;

import com.amazonaws.util.CollectionUtils;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.rest.filter.TestConnection;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.ldap.LdapSettingService;
import org.jalrenor.access.server.service.security.CryptoService;
import org.springframework.stereotype.Component;

import static jakarta.ws.rs.core.Response.noContent;
import static jakarta.ws.rs.core.Response.ok;
import static jakarta.ws.rs.core.Response.status;

@AllArgsConstructor
@Slf4j
@Component
@Path(UiLdapSettingResource.UI_LDAP_PATH)
public class UiLdapSettingResource {
    /**
     * Base path for every endpoint below; the POST sub-paths test and reorder don't clash with
     * {key}, which only handles GET and DELETE.
     */
    public static final String UI_LDAP_PATH = "/ui/ldap/settings";

    private final AuthorizationService authorizationService;
    private final LdapSettingService ldapSettingService;
    private final UiLdapSettingRestMapper mapper;
    private final CryptoService cryptoService;

    @GET
    @Produces("application/json; charset=UTF-8")
    public Response listLdapSettings() {
        log.debug("listLdapSettings request");
        // Checked before any service call, so a rejected caller causes no lookup.
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        Collection<LdapSetting> ldapSettings = ldapSettingService.list();
        // Each stored setting is mapped with the crypto context, so the list carries manager
        // passwords passed through encryptIfNeeded; an empty store yields an empty JSON array.
        return ok(ldapSettings.stream()
                .map(ldapSetting -> mapper.toRestModel(ldapSetting, cryptoService))
                .toList()
        ).build();
    }

    @GET
    @Path("{key}")
    @Produces("application/json; charset=UTF-8")
    public Response getLdapSetting(@PathParam("key") String key) {
        log.debug("getLdapSetting request. key: {}", key);
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        // An absent key throws NotFoundException, which JAX-RS turns into a 404 response.
        LdapSetting ldapSettings = ldapSettingService.get(key).orElseThrow(() -> {
            return new NotFoundException("Ldap setting not found. key: " + key);
        });
        return ok(mapper.toRestModel(ldapSettings, cryptoService))
                .build();
    }

    @DELETE
    @Path("{key}")
    @Produces("application/json; charset=UTF-8")
    public Response deleteLdapSetting(@PathParam("key") String key) {
        log.debug("deleteLdapSetting request. key: {}", key);
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        // Answers 204 with no body whenever the service call returns without throwing.
        ldapSettingService.delete(key);
        return noContent().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createLdapSetting(@Valid UiLdapSettingRestModel ldapSettingRestModel) {
        log.debug("createLdapSetting: '{}'", ldapSettingRestModel.getKey());
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        // Mapping runs each search pattern's manager password through decryptIfNeeded before the
        // entity reaches the service.
        LdapSetting ldapSetting = mapper.toEntity(ldapSettingRestModel, cryptoService);
        ldapSettingService.create(ldapSetting);
        // Answers 201 with a body mapped from the entity built from the request, not one read back
        // from the service.
        return status(Response.Status.CREATED)
                .entity(mapper.toRestModel(ldapSetting, cryptoService))
                .build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response replaceLdapSetting(UiLdapSettingRestModel ldapSettingRestModel) {
        log.debug("replaceLdapSetting: '{}'", ldapSettingRestModel.getKey());
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        LdapSetting ldapSetting = mapper.toEntity(ldapSettingRestModel, cryptoService);
        ldapSettingService.replace(ldapSetting);
        // Answers 200 with the submitted entity mapped back the same way as on create.
        return ok().entity(mapper.toRestModel(ldapSetting, cryptoService)).build();
    }

    @POST
    @Path("test")
    @Consumes(MediaType.APPLICATION_JSON)
    @TestConnection
    public Response testLdapSetting(UiLdapSettingRestModel ldapSettingRestModel) {
        log.debug("testLdapSetting: '{}'", ldapSettingRestModel.getKey());
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        // The mapped setting only goes to testConnection and is never stored; a call that returns
        // normally yields 204.
        LdapSetting ldapSetting = mapper.toEntity(ldapSettingRestModel, cryptoService);
        ldapSettingService.testConnection(ldapSetting);
        return noContent().build();
    }

    @POST
    @Path("reorder")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response reOrderLdapSetting(List<String> newOrderList) {
        log.debug("reOrderLdapSetting by list {}", newOrderList);
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        // A null or empty list is logged and answered with 204 without calling reorder, so nothing
        // changes.
        if (CollectionUtils.isNullOrEmpty(newOrderList)) {
            log.warn("Got empty list from UI");
            return noContent().build();
        }

        ldapSettingService.reorder(newOrderList);
        return noContent().build();
    }
}
