package org.jalrenor.access.server.rest.resource.saml;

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

import java.security.cert.Certificate;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.service.auth.saml.Saml2Utils;
import org.jalrenor.access.server.service.auth.saml.SamlService;
import org.springframework.stereotype.Component;

/**
 * The class-level ADMIN authorization applies to every endpoint below, including the
 * general-settings ones.
 */
@Slf4j
@Component
@Path(SamlResource.SAML_PATH)
@Authorized(AuthorizationType.ADMIN)
public class SamlResource {
    public static final String SAML_PATH = "/v1/saml";

    private final SamlService samlService;
    private final SamlRestMapper mapper;

    public SamlResource(SamlService samlService, SamlRestMapper mapper) {
        this.samlService = samlService;
        this.mapper = mapper;
    }

    /**
     * Creates a new, customized, `saml` in the system
     *
     * @param samlSettingRestModel - The descriptor of the new SAML
     * @return the created `saml`
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@Valid SamlSettingRestModel samlSettingRestModel) {
        log.debug("create saml settings: '{}'", samlSettingRestModel);
        // Rejects an unparseable certificate before mapping or storing anything, so a create never
        // persists a setting whose certificate fails to parse.
        verifyCertificate(samlSettingRestModel.certificate());
        SamlSetting samlSetting = mapper.toEntity(samlSettingRestModel);
        samlService.create(samlSetting);

        // The body is built from the locally mapped entity passed to create, with trimmed string
        // values, not from a fresh read.
        return Response.status(Response.Status.CREATED).entity(mapper.toRestModel(samlSetting)).build();
    }

    /**
     * Updates an existing, customized, `saml` in the system
     *
     * @param samlSettingRestModel - The descriptor of the `saml` to be updated
     * @return the updated `saml`
     */
    @PUT
    @Path("{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@Valid SamlSettingRestModel samlSettingRestModel,
                           @PathParam("name")
                           String name) {
        // Runs before certificate parsing, so a name mismatch is reported even when the
        // certificate is also bad.
        verifyNames(samlSettingRestModel.name(), name);
        verifyCertificate(samlSettingRestModel.certificate());
        SamlSetting samlSetting = mapper.toEntity(samlSettingRestModel);
        samlService.update(samlSetting);
        return Response.ok(mapper.toRestModel(samlSetting)).build();
    }

    /**
     * Deletes a customized `saml` from the system
     *
     * @param name - of the `saml` to delete
     * @return a 204 response for successful delete
     */
    @DELETE
    @Path("{name}")
    @Produces({"application/json; charset=UTF-8"})
    public Response delete(@PathParam("name") String name) {
        log.debug("delete saml settings request. key: {}", name);
        samlService.delete(name);
        return Response.noContent().build();
    }

    /**
     * Returns all custom `samls` defined by the system
     *
     * @return a list of `samls`
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAll() {
        return Response.ok(mapper.toRestModels(samlService.list())).build();
    }

    /**
     * Get a customized `saml` if exists
     *
     * @return The descriptor of the `saml` if found
     */
    @GET
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSetting(@PathParam("name") String key) {
        // An unknown key becomes a 404 through NotFoundException rather than an empty body.
        SamlSetting samlSetting = samlService.getSetting(key)
                .orElseThrow(() -> new NotFoundException("saml setting not found. key: " + key));
        return Response.ok(mapper.toRestModel(samlSetting)).build();
    }

    /**
     * Get whether SAML Authentication is globally enabled.
     *
     * @return The global configuration for SAML Authentication.
     */
    @GET
    @Path("general_settings")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGeneralSettings() {
        SamlGeneralSettingsResponse response = mapper.toRestModel(samlService.getGeneralSettings());
        return Response.ok(response).build();
    }

    /**
     * Set whether SAML Authentication should be used globally.
     *
     * @param settingsRequest a request to change the global Authentication settings
     * @return no content response if successful
     */
    @PUT
    @Path("general_settings")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setGeneralSettings(SamlGeneralSettingsRequest settingsRequest) {
        // The body has no @Valid; only the enable flag is taken from it.
        samlService.setGeneralSettings(mapper.toEntity(settingsRequest));
        return Response.noContent().build();
    }

    /**
     * Saml2Utils.getCertificate signals failure with null here, which becomes an
     * IllegalArgumentException.
     */
    private void verifyCertificate(String certificate) {
        Certificate newCertificate = Saml2Utils.getCertificate(certificate);
        if (newCertificate == null) {
            throw new IllegalArgumentException("Failed to verify certificate");
        }
    }

    /**
     * Verify that body name match to path name
     *
     * @param modelName - the saml model name
     * @param paramName - the name from the path
     */
    private void verifyNames(String modelName, String paramName) {
        // Exact, case-sensitive comparison. Under @Valid the body name is not blank, so modelName
        // is non-null.
        if (!modelName.equals(paramName)) {
            throw new IllegalArgumentException("Names do not match");
        }
    }
}
