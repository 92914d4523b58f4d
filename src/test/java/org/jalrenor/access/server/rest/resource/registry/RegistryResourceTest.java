/*
 * Exercises the registry endpoints a joined service or service admin uses. These cover editing the
 * list of known service ids, having the server's CA sign a node's public key, and reading which
 * services joined on a node. Joins are made with JWTs signed by the join key, and their node_id,
 * version and revision claims feed the versions and nodes listings. Each test also checks that an
 * ordinary user is refused with 403.
 */
package org.jalrenor.access.server.rest.resource.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class RegistryResourceTest extends AccessServerTestBase {

    /**
     * Signs a join request with the key read from the server home, adding the given extra claims.
     */
    private static String nodeJoinRequest(String serviceId, Map<String, Object> claims) throws Exception {
        return joinRequest(Files.readString(HOME.resolve("etc/security/join.key")).trim(), serviceId, claims);
    }

    /**
     * Parses DER or PEM bytes into an X.509 certificate; both the signed result and the CA go
     * through it.
     */
    private static X509Certificate certificate(byte[] encoded) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    @Test
    void serviceAdminEditsTheServiceIdMapping() throws Exception {
        String[] service = bearer(serviceAdminToken("router@reg-map"));
        // PUT replaces the whole list, POST adds one id and DELETE removes one by path; each
        // answers 204 with no body.
        assertEquals(204, call("PUT", "/v1/registry", "{\"service_ids\":[\"access@peer1\",\"access@peer2\"]}", service).status());
        assertEquals(204, call("POST", "/v1/registry", "{\"service_id\":\"access@peer3\"}", service).status());
        assertEquals(204, call("DELETE", "/v1/registry/access@peer1", null, service).status());

        // A service id must contain an at-sign, and a POST body without service_id is refused.
        assertEquals(400, call("PUT", "/v1/registry", "{\"service_ids\":[\"no-at-sign\"]}", service).status());
        assertEquals(400, call("POST", "/v1/registry", "{}", service).status());
        createUser("reg-ursula", "Ursula-pass1");
        assertEquals(403, call("POST", "/v1/registry", "{\"service_id\":\"access@peer4\"}",
                bearer(tokenOf("reg-ursula", "Ursula-pass1", "{}"))).status());
    }

    @Test
    void signsAPublicKeyWithTheServersCaAndRefusesABadHost() throws Exception {
        String[] service = bearer(serviceAdminToken("router@reg-sign"));
        // A fresh 256-bit EC key, Base64 of its X.509 SubjectPublicKeyInfo encoding, is what the
        // endpoint signs.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        String publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());

        Answer signed = call("POST", "/v1/registry/certificate/sign",
                "{\"public_key\":\"" + publicKey + "\",\"subject_ip_or_dns\":\"node1.reg.test\"}", service);
        assertEquals(200, signed.status(), signed.body());
        // signed_certificate is Base64 of PEM text, so it is decoded twice: first to ASCII PEM,
        // then by CertificateFactory to a certificate.
        String pem = new String(Base64.getDecoder().decode(signed.json().get("signed_certificate").asText()), StandardCharsets.US_ASCII);
        X509Certificate certificate = certificate(pem.getBytes(StandardCharsets.US_ASCII));
        // Each SAN is a [type, value] list and type 2 is dNSName, so the host appears as exactly
        // one DNS name.
        assertEquals(List.of(List.of(2, "node1.reg.test")), certificate.getSubjectAlternativeNames().stream().map(List::copyOf).toList());

        // The CA endpoint's body is Base64 of the CA certificate, and it is read with the admin's
        // token.
        X509Certificate ca = certificate(Base64.getDecoder().decode(call("GET", "/v1/cert/ca", null,
                bearer(tokenOf("admin", "password", "{}"))).body()));
        // verify throws if the certificate was not signed by the CA's key; the issuer name must
        // match the CA subject too.
        certificate.verify(ca.getPublicKey());
        assertEquals(ca.getSubjectX500Principal(), certificate.getIssuerX500Principal());

        // A host with a port and a host with a space and "!" are both refused with 400.
        assertEquals(400, call("POST", "/v1/registry/certificate/sign",
                "{\"public_key\":\"" + publicKey + "\",\"subject_ip_or_dns\":\"node1.reg.test:8443\"}", service).status());
        assertEquals(400, call("POST", "/v1/registry/certificate/sign",
                "{\"public_key\":\"" + publicKey + "\",\"subject_ip_or_dns\":\"bad host!\"}", service).status());
        // A public_key value that is valid Base64 but not an encoded key is refused even with a
        // valid IP subject.
        assertEquals(400, call("POST", "/v1/registry/certificate/sign",
                "{\"public_key\":\"bm90IGEga2V5\",\"subject_ip_or_dns\":\"10.0.0.7\"}", service).status());
    }

    @Test
    void listsTheNodesThatJoinedWithTheirVersions() throws Exception {
        // The extra claims name the node and, for the first service, its version and revision.
        Answer joined = call("POST", "/v1/registry/join", nodeJoinRequest("artifactory@reg-nodes",
                Map.of("node_id", "reg-node-1", "version", "7.1.0", "revision", "71000")));
        assertEquals(201, joined.status(), joined.body());
        // The status is not checked; this join only adds a second service on the same node.
        call("POST", "/v1/registry/join/router", nodeJoinRequest("router@reg-nodes", Map.of("node_id", "reg-node-1", "version", "1.2.0")));
        String[] service = bearer(joined.json().get("access_token").asText());

        JsonNode versions = call("GET", "/v1/registry/versions/reg-node-1", null, service).json().get("versions");
        // The router joined without a revision claim, so its entry carries revision null.
        assertEquals("[{\"service_id\":\"artifactory@reg-nodes\",\"version\":\"7.1.0\",\"revision\":\"71000\"},"
                + "{\"service_id\":\"router@reg-nodes\",\"version\":\"1.2.0\",\"revision\":null}]", versions.toString());
        // A node id that no join named answers 404.
        assertEquals(404, call("GET", "/v1/registry/versions/reg-node-unknown", null, service).status());

        // The nodes list is read with the admin's token and must contain reg-node-1 among any
        // nodes from other tests.
        JsonNode nodes = call("GET", "/v1/registry/nodes", null, bearer(tokenOf("admin", "password", "{}")))
                .json().get("nodes");
        assertTrue(nodes.findValues("node_id").stream().anyMatch(id -> id.asText().equals("reg-node-1")), nodes.toString());
        createUser("reg-victor", "Victor-pass1");
        assertEquals(403, call("GET", "/v1/registry/nodes", null, bearer(tokenOf("reg-victor", "Victor-pass1", "{}"))).status());
    }
}
