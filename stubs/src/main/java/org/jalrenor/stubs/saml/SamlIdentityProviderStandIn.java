// Stand-in for a SAML 2.0 identity provider (an outside host, not served here): signs, with a key
// and a self-signed certificate made at start, SAML responses that name a user, and posts them to
// the access server's login endpoint (/ui/saml/login) from a small login page, as a browser would.
package org.jalrenor.stubs.saml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SAML identity provider on the loopback address, at {@code http://127.0.0.1:<port>/saml}:
 * <ul>
 * <li>{@code GET /saml/login?user=<name>[&groups=a,b][&email=..][&RelayState=..]}: a page that posts a
 * signed response for the user to the access server (without {@code user}, a form asks for it);</li>
 * <li>{@code GET /saml/response?user=<name>[&groups=a,b][&email=..]}: the Base64 SAMLResponse itself;</li>
 * <li>{@code GET /saml/certificate}: the certificate (PEM) to put in the access server's SAML setting.</li>
 * </ul>
 * The assertion is signed (RSA-SHA256, enveloped), valid for five minutes, for the audience given at
 * start; the groups go in the attribute {@code groups}, the email in {@code email}.
 * <p>
 * Start: {@code java -cp target/classes:<bcprov jar> org.jalrenor.stubs.saml.SamlIdentityProviderStandIn [port [audience [login endpoint]]]}
 * (defaults 8097, {@code access}, {@code http://localhost:8040/access/api/ui/saml/login}).
 */
public class SamlIdentityProviderStandIn {

    private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    private static final Duration VALIDITY = Duration.ofMinutes(5);

    private final String audience;
    private final String loginEndpoint;
    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private final HttpServer server;

    /**
     * @param port          0 for any free port
     * @param audience      the access server's entity id (its SAML setting's service provider name)
     * @param loginEndpoint where the login page posts the response
     */
    public SamlIdentityProviderStandIn(int port, String audience, String loginEndpoint) throws IOException, GeneralSecurityException {
        this.audience = audience;
        this.loginEndpoint = loginEndpoint;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
        this.certificate = selfSigned(keyPair, "CN=saml-idp-stand-in");
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/saml", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8097;
        SamlIdentityProviderStandIn idp = new SamlIdentityProviderStandIn(port, args.length > 1 ? args[1] : "access",
                args.length > 2 ? args[2] : "http://localhost:8040/access/api/ui/saml/login");
        idp.start();
        System.out.println("SAML identity provider stand-in at " + idp.getUrl() + ", login page " + idp.getUrl() + "/login");
        System.out.println(idp.getCertificatePem());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/saml";
    }

    /**
     * This provider's entity id, the issuer of its responses.
     */
    public String getEntityId() {
        // No metadata is served at this address: handle answers /saml/metadata with 404, so the id
        // works only as the issuer name in the responses.
        return getUrl() + "/metadata";
    }

    public String getCertificatePem() {
        try {
            return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A signed response, valid from now for five minutes.
     *
     * @param attributes attribute name to values
     */
    public String signedResponse(String user, Map<String, List<String>> attributes) {
        Instant now = Instant.now();
        return signedResponse(user, attributes, now, now.plus(VALIDITY));
    }

    /**
     * A signed response (Base64 XML) whose assertion names the user and is valid from notBefore
     * until notOnOrAfter.
     */
    public String signedResponse(String user, Map<String, List<String>> attributes, Instant notBefore, Instant notOnOrAfter) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().newDocument();
            Element response = document.createElementNS(PROTOCOL_NS, "samlp:Response");
            document.appendChild(response);
            // Declared as attributes too: the signature's canonical form is taken from this DOM,
            // and must equal the one taken from the parsed text.
            response.setAttributeNS(XMLNS_NS, "xmlns:samlp", PROTOCOL_NS);
            response.setAttributeNS(XMLNS_NS, "xmlns:saml", ASSERTION_NS);
            response.setAttributeNS(null, "ID", "_" + UUID.randomUUID());
            response.setAttributeNS(null, "Version", "2.0");
            response.setAttributeNS(null, "IssueInstant", notBefore.toString());
            response.setAttributeNS(null, "Destination", loginEndpoint);
            add(response, ASSERTION_NS, "saml:Issuer").setTextContent(getEntityId());
            add(add(response, PROTOCOL_NS, "samlp:Status"), PROTOCOL_NS, "samlp:StatusCode")
                    .setAttributeNS(null, "Value", "urn:oasis:names:tc:SAML:2.0:status:Success");

            Element assertion = add(response, ASSERTION_NS, "saml:Assertion");
            String assertionId = "_" + UUID.randomUUID();
            assertion.setAttributeNS(null, "ID", assertionId);
            assertion.setIdAttributeNS(null, "ID", true);
            assertion.setAttributeNS(XMLNS_NS, "xmlns:saml", ASSERTION_NS);
            assertion.setAttributeNS(null, "Version", "2.0");
            assertion.setAttributeNS(null, "IssueInstant", notBefore.toString());
            add(assertion, ASSERTION_NS, "saml:Issuer").setTextContent(getEntityId());
            Element subject = add(assertion, ASSERTION_NS, "saml:Subject");
            Element nameId = add(subject, ASSERTION_NS, "saml:NameID");
            nameId.setAttributeNS(null, "Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
            nameId.setTextContent(user);
            Element confirmation = add(subject, ASSERTION_NS, "saml:SubjectConfirmation");
            confirmation.setAttributeNS(null, "Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
            // No InResponseTo is set, here or on the response, so every response is unsolicited,
            // as in a login the identity provider starts; a provider answering an AuthnRequest
            // echoes that request's ID.
            Element confirmationData = add(confirmation, ASSERTION_NS, "saml:SubjectConfirmationData");
            confirmationData.setAttributeNS(null, "NotOnOrAfter", notOnOrAfter.toString());
            confirmationData.setAttributeNS(null, "Recipient", loginEndpoint);
            Element conditions = add(assertion, ASSERTION_NS, "saml:Conditions");
            conditions.setAttributeNS(null, "NotBefore", notBefore.toString());
            conditions.setAttributeNS(null, "NotOnOrAfter", notOnOrAfter.toString());
            add(add(conditions, ASSERTION_NS, "saml:AudienceRestriction"), ASSERTION_NS, "saml:Audience").setTextContent(audience);
            Element authn = add(assertion, ASSERTION_NS, "saml:AuthnStatement");
            authn.setAttributeNS(null, "AuthnInstant", notBefore.toString());
            authn.setAttributeNS(null, "SessionIndex", assertionId);
            add(add(authn, ASSERTION_NS, "saml:AuthnContext"), ASSERTION_NS, "saml:AuthnContextClassRef")
                    .setTextContent("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
            if (!attributes.isEmpty()) {
                Element statement = add(assertion, ASSERTION_NS, "saml:AttributeStatement");
                attributes.forEach((name, values) -> {
                    Element attribute = add(statement, ASSERTION_NS, "saml:Attribute");
                    attribute.setAttributeNS(null, "Name", name);
                    values.forEach(value -> add(attribute, ASSERTION_NS, "saml:AttributeValue").setTextContent(value));
                });
            }
            sign(assertion, assertionId, subject);

            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
            return Base64.getEncoder().encodeToString(xml.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("Could not make a SAML response", e);
        }
    }

    /**
     * An enveloped signature of the element, placed before the given child (after the issuer).
     */
    private void sign(Element element, String id, Element before) throws GeneralSecurityException, javax.xml.crypto.MarshalException,
            javax.xml.crypto.dsig.XMLSignatureException {
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        Reference reference = signatures.newReference("#" + id, signatures.newDigestMethod(DigestMethod.SHA256, null),
                List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = signatures.newSignedInfo(
                signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
        KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(certificate))));
        DOMSignContext context = new DOMSignContext(keyPair.getPrivate(), element, before);
        context.setDefaultNamespacePrefix("ds");
        signatures.newXMLSignature(signedInfo, keyInfo).sign(context);
    }

    private static Element add(Element parent, String namespace, String name) {
        Element child = parent.getOwnerDocument().createElementNS(namespace, name);
        parent.appendChild(child);
        return child;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only");
            } else if (path.equals("/saml/certificate")) {
                send(exchange, 200, "text/plain", getCertificatePem());
            } else if (path.equals("/saml/response") && query.containsKey("user")) {
                send(exchange, 200, "text/plain", signedResponse(query.get("user"), attributes(query)));
            } else if (path.equals("/saml/login") && query.containsKey("user")) {
                String relayState = query.getOrDefault("RelayState", "");
                send(exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\">"
                        + "<form method=\"post\" action=\"" + escape(loginEndpoint) + "\">"
                        + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + signedResponse(query.get("user"), attributes(query)) + "\"/>"
                        + "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(relayState) + "\"/>"
                        + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>");
            } else if (path.equals("/saml/login")) {
                send(exchange, 200, "text/html", "<html><body><form method=\"get\" action=\"/saml/login\">"
                        + "User <input name=\"user\"/> Groups <input name=\"groups\"/> Email <input name=\"email\"/>"
                        + "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(query.getOrDefault("RelayState", "")) + "\"/>"
                        + "<button type=\"submit\">Log in</button></form></body></html>");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        }
    }

    private static Map<String, List<String>> attributes(Map<String, String> query) {
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        if (query.containsKey("groups") && !query.get("groups").isBlank()) {
            attributes.put("groups", Arrays.stream(query.get("groups").split(",")).map(String::trim).toList());
        }
        if (query.containsKey("email") && !query.get("email").isBlank()) {
            attributes.put("email", List.of(query.get("email")));
        }
        return attributes;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int separator = pair.indexOf('=');
                if (separator > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static X509Certificate selfSigned(KeyPair keyPair, String name) throws GeneralSecurityException, IOException {
        Instant now = Instant.now();
        X500Name subject = new X500Name(name);
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(new BigInteger(64, new SecureRandom())));
        tbs.setIssuer(subject);
        tbs.setSubject(subject);
        tbs.setStartDate(new Time(Date.from(now.minus(Duration.ofMinutes(1)))));
        tbs.setEndDate(new Time(Date.from(now.plus(Duration.ofDays(365)))));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        tbs.setSignature(algorithm);
        TBSCertificate tbsCertificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbsCertificate.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbsCertificate);
        certificate.add(algorithm);
        certificate.add(new DERBitString(signature.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(certificate).getEncoded(ASN1Encoding.DER)));
    }
}
