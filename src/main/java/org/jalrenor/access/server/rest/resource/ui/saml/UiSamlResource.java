/*
 * JAX-RS endpoints under /ui/saml manage named SAML setting records, the general enable flag and
 * the encryption certificate, and also accept the form POST that completes a SAML login. Every
 * endpoint except login requires IMPERSONATION_ADMIN, while login reads the user already present
 * in the security context. Create and update first check the certificate with Saml2Utils, then map
 * the body to an entity through UiSamlRestMapper, pass it to SamlService and map that same entity
 * back for the response. Update also requires the name in the body to equal the path name.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.security.cert.Certificate;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.rest.user.UiLoggedInUserResponse;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.resource.auth.UiUsersConverter;
import org.jalrenor.access.server.security.authentication.SecurityContextUtils;
import org.jalrenor.access.server.service.auth.saml.Saml2Utils;
import org.jalrenor.access.server.service.auth.saml.SamlService;
import org.springframework.stereotype.Component;

@Component
@Path("/ui/saml")
@Slf4j
public class UiSamlResource {

    private final SamlService service;
    private final UiSamlRestMapper mapper;
    private final UiUsersConverter uiUsersConverter;
    private final SamlRedirectURIBuilder uriBuilder;

    public UiSamlResource(SamlService service, UiSamlRestMapper mapper,
                          UiUsersConverter uiUsersConverter, SamlRedirectURIBuilder uriBuilder) {
        this.service = service;
        this.mapper = mapper;
        this.uiUsersConverter = uiUsersConverter;
        this.uriBuilder = uriBuilder;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response create(@Valid UiSamlSettingRestModel uiSamlSettingRestModel) {
        log.debug("create saml settings: '{}'", uiSamlSettingRestModel);
        // The certificate is checked before mapping, so an unparseable one stops the request
        // before the service is called.
        verifyCertificate(uiSamlSettingRestModel.certificate());

        SamlSetting samlSetting = mapper.toEntity(uiSamlSettingRestModel);
        service.create(samlSetting);

        // Returns 201 with the mapped entity as the body and sets no Location header.
        return Response.status(Response.Status.CREATED).entity(mapper.toRestModel(samlSetting)).build();
    }

    @PUT
    @Path("{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response update(@Valid UiSamlSettingRestModel uiSamlSettingRestModel,
                           @PathParam("name") String name) {
        // Renaming through update is refused, so a body name "a" sent to path "/ui/saml/b" throws
        // before anything else runs.
        verifyNames(uiSamlSettingRestModel.name(), name);
        verifyCertificate(uiSamlSettingRestModel.certificate());

        SamlSetting samlSetting = mapper.toEntity(uiSamlSettingRestModel);
        service.update(samlSetting);

        return Response.ok(mapper.toRestModel(samlSetting)).build();
    }

    @DELETE
    @Path("{name}")
    @Produces("application/json; charset=UTF-8")
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response delete(@PathParam("name") String name) {
        log.debug("delete saml settings request. key: {}", name);
        // Responds 204 whenever service.delete returns normally.
        service.delete(name);

        return Response.noContent().build();
    }

    /**
     * Saml2Utils.getCertificate reports an unparseable certificate as null, and this turns that
     * into an IllegalArgumentException.
     */
    private void verifyCertificate(String certificate) {
        Certificate newCertificate = Saml2Utils.getCertificate(certificate);
        if (newCertificate == null) {
            log.error("Failed to create certificate");
            throw new IllegalArgumentException("Failed to verify certificate");
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response getAll() {
        List<SamlSetting> samlSettings = service.list();
        return Response.ok(mapper.toRestModels(samlSettings)).build();
    }

    @GET
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response get(@PathParam("name") String key) {
        // A missing key becomes NotFoundException, which JAX-RS answers with 404.
        SamlSetting samlSetting = service.getSetting(key).orElseThrow(
                () -> new NotFoundException("saml setting not found. key: " + key));
        return Response.ok(mapper.toRestModel(samlSetting)).build();
    }

    @GET
    @Path("general_settings")
    @Produces(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response getGeneralSettings() {
        // The mapper overload taking SamlGeneralSetting produces UiSamlGeneralSettingsResponse.
        return Response.ok(mapper.toRestModel(service.getGeneralSettings())).build();
    }

    @PUT
    @Path("general_settings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response setGeneralSettings(UiSamlGeneralSettingsRequest settings) {
        service.setGeneralSettings(mapper.toEntity(settings));
        return Response.noContent().build();
    }

    @GET
    @Path("key/public")
    @Produces(MediaType.TEXT_PLAIN)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response getPublicCertificateForEncryption() {
        // The GET and PUT on key/public call the same service method and differ only in the flag,
        // false here and true for PUT, and both return the certificate text as a .crt attachment.
        return Response.ok(service.getPublicCertificateForEncryption(false))
                .header("Content-Disposition", "attachment; filename=access.saml.encrypted.assertion.crt")
                .build();
    }

    @PUT
    @Path("key/public")
    @Produces(MediaType.TEXT_PLAIN)
    @Authorized(AuthorizationType.IMPERSONATION_ADMIN)
    public Response regeneratePublicCertificateForEncryption() {
        return Response.ok(service.getPublicCertificateForEncryption(true))
                .header("Content-Disposition", "attachment; filename=access.saml.encrypted.assertion.crt")
                .build();
    }

    @POST
    @Path("login")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces("application/json; charset=UTF-8")
    public Response loginSaml(
            @FormParam("SAMLResponse") String res,
            @FormParam("RelayState") String relayState) {
        // The user comes from SecurityContextUtils, so the security context must already hold the
        // logged-in user when this runs.
        UiLoggedInUserResponse uiLoggedInUser = uiUsersConverter.toUiLoggedInUserResponse(SecurityContextUtils.getLoggedInUser());
        URI uri = uriBuilder.build(uiLoggedInUser, relayState);
        log.debug("successful saml login");
        Response.ResponseBuilder responseBuilder = Response.ok(uiLoggedInUser);
        // Location is set only when the relay state yielded a redirect URI, and the status stays
        // 200 with the user as the body either way.
        if (uri != null) {
            responseBuilder.location(uri);
        }
        return responseBuilder.build();
    }

    private void verifyNames(String modelName, String paramName) {
        // Comparison is exact and case-sensitive, so "Okta" and "okta" do not match.
        if (!modelName.equals(paramName)) {
            throw new IllegalArgumentException("Names do not match");
        }
    }
}
