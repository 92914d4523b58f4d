/*
 * Admin REST endpoints under /v1/registry for managing service-id mappings, signing TLS
 * certificates for supplied public keys, and reading stored node records. Most methods check
 * permission through AuthorizationService first, then validate input, then delegate to
 * FederationService, CertificateService or AccessNodesStorage. Bad input surfaces as
 * IllegalArgumentException and an empty version lookup as NotFoundException. Listing all nodes
 * works differently: SaaS deployments refuse it before any permission check, and it uses
 * assertAdmin rather than assertServiceAdmin.
 */
package org.jalrenor.access.server.rest.resource.registry;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.rest.registry.ServiceIdModel;
import org.jalrenor.access.rest.registry.ServiceIdsModel;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.communication.federation.FederationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.AccessNodesStorage;
import org.jalrenor.security.file.PemHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/v1/registry")
@Component
public class RegistryResource {

    private final AuthorizationService authorizationService;
    private final FederationService federationService;
    private final CertificateService certificateService;
    private final AccessNodesStorage accessNodesStorage;

    /**
     * Read only in getAllNodes, to fetch the SaaS flag from the system configuration.
     */
    private final InternalConfigurationServicePool configurationService;


    @Autowired
    public RegistryResource(AuthorizationService authorizationService, FederationService federationService,
                            CertificateService certificateService, AccessNodesStorage accessNodesStorage, InternalConfigurationServicePool configurationService) {
        this.authorizationService = authorizationService;
        this.federationService = federationService;
        this.certificateService = certificateService;
        this.accessNodesStorage = accessNodesStorage;
        this.configurationService = configurationService;
    }

    @PUT
    @Consumes("application/json; charset=UTF-8")
    public Response updateServiceIds(ServiceIdsModel serviceIds) {
        // Authorization runs before body validation, so a caller without rights gets the
        // authorization failure even when the body is missing.
        authorizationService.assertServiceAdmin();
        if (serviceIds == null || serviceIds.getServiceIds() == null) {
            throw new IllegalArgumentException("Service ids list is required");
        }

        // The whole submitted list goes in one call, whereas addNewService wraps a single id into
        // a one-element list for addNewServiceIdMapping.
        federationService.replaceServiceIdMapping(serviceIds.getServiceIds());
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @POST
    @Consumes("application/json; charset=UTF-8")
    public Response addNewService(ServiceIdModel serviceId) {
        authorizationService.assertServiceAdmin();
        if (serviceId == null || StringUtils.isEmpty(serviceId.getServiceId())) {
            throw new IllegalArgumentException("Service id is required");
        }

        // List.of builds an immutable one-element list; the false flag is passed unchanged to
        // addNewServiceIdMapping.
        federationService.addNewServiceIdMapping(List.of(serviceId.getServiceId()), false);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @DELETE
    @Path("{service_id}")
    public Response deleteService(@PathParam("service_id") String serviceId) {
        authorizationService.assertServiceAdmin();
        // isEmpty rejects null and "" but lets whitespace-only ids through, unlike getVersions,
        // which uses isBlank.
        if (StringUtils.isEmpty(serviceId)) {
            throw new IllegalArgumentException("Service id is required");
        }

        federationService.deleteServiceIdMapping(serviceId);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @POST
    @Path("/certificate/sign")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response signCertificate(SignCertificateRequest signCertificateRequest) {
        authorizationService.assertServiceAdmin();
        // validate throws IllegalArgumentException for a blank public key or a subject that is not
        // a bare host, before any signing work starts.
        signCertificateRequest.validate();
        String encodedSignedCert;
        try {
            Certificate signedCert = certificateService.createAndSignTLSCertificate(
                    signCertificateRequest.getSubjectIpOrDns(),
                    signCertificateRequest.getPublicKey(),
                    Collections.emptyList());
            String signedCertPem = PemHelper.certificateAsPemString(signedCert);
            // The PEM text is Base64-encoded again so the whole certificate travels as one JSON
            // string value.
            encodedSignedCert = Base64.encodeBase64String(signedCertPem.getBytes());
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed signing/encoding provided public key", e);
        }
        return Response.status(Response.Status.OK)
            .entity(new SignCertificateResponse(encodedSignedCert))
            .build();
    }

    @GET
    @Path("/versions/{nodeId}")
    @Produces("application/json; charset=UTF-8")
    public NodeVersionResponse getVersions(@PathParam("nodeId") String nodeId) {
        authorizationService.assertServiceAdmin();
        // isBlank also rejects whitespace-only ids, for example " ", which deleteService would
        // accept.
        if (StringUtils.isBlank(nodeId)) {
            throw new IllegalArgumentException("Empty node id provided");
        }

        List<NodeVersionResponse.NodeVersion> result =
                accessNodesStorage.findByNodeId(nodeId).stream().map(RegistryVersionMapper.MAPPER::map).toList();

        // An unknown node and a node with no stored records cannot be told apart here; both
        // produce NotFoundException.
        if (result.isEmpty()) {
            throw new NotFoundException(MessageFormat.format("No versions found for node: {0}", nodeId));
        }

        return new NodeVersionResponse(result);
    }

    @GET
    @Path("/nodes")
    @Produces("application/json; charset=UTF-8")
    public AllNodesResponse getAllNodes(){
        // The SaaS check runs before authorization, so on SaaS every caller, admin or not, gets
        // ForbiddenException.
        boolean isSaas= configurationService.getInternalConfigurationService().getSystemConfiguration().getIsSaas();
        if (isSaas){
            throw new ForbiddenException("Not allowed");
        }
        // Requires the general admin role, not the service-admin role that the other endpoints in
        // this class check.
        authorizationService.assertAdmin();
        // Copies each stored node's id, service id, creation time, version and revision into a
        // response record, keeping storage order.
        List<AllNodesResponse.Node> nodes = accessNodesStorage.getAllNodes().stream()
                .map(
                        node -> new AllNodesResponse.Node(node.getId(), node.getServiceId(), node.getCreated(), node.getVersion(), node.getRevision())
                ).toList();
        return new AllNodesResponse(nodes);
    }
}
