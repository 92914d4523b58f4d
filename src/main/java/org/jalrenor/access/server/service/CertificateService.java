package org.jalrenor.access.server.service;

import com.nimbusds.jose.JOSEException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.token.TokenSigner;
import org.jalrenor.security.file.PemHelper;
import org.springframework.stereotype.Service;

/**
 * The server's certificates, kept in {@code etc/security/} of the home folder and made on first
 * use: the token-signing certificate ({@code token-signing.crt}, self-signed with the token
 * signing key), the CA that signs the TLS certificates of the platform's nodes ({@code ca.key},
 * {@code ca.crt}), and the certificates of other token issuers trusted here, one or more PEM
 * certificates a file in {@code trusted/}.
 */
@Slf4j
@Service
public class CertificateService {

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final AlgorithmIdentifier SIGNATURE_ALGORITHM_ID =
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
    private static final Duration ISSUER_VALIDITY = Duration.ofDays(3650);
    private static final Duration TLS_VALIDITY = Duration.ofDays(365);
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final Pattern PEM_ARMOR = Pattern.compile("-----(BEGIN|END) [A-Z ]+-----");

    private final InternalAccessHome home;
    private final TokenSigner tokenSigner;
    private final SecureRandom random = new SecureRandom();

    public CertificateService(InternalAccessHome home, TokenSigner tokenSigner) {
        this.home = home;
        this.tokenSigner = tokenSigner;
    }

    /**
     * The certificate of the key that signs the server's tokens; made again when the key changed.
     */
    public synchronized Certificate getTokenIssuerCertificate() {
        try {
            KeyPair key = tokenSigner.getKey().toKeyPair();
            Path file = home.getSecurityDir().resolve("token-signing.crt");
            Certificate certificate = readCertificates(home.readOrCreate(file, () -> selfSigned(key, false))).getFirst();
            if (!certificate.getPublicKey().equals(key.getPublic())) {
                String pem = selfSigned(key, false);
                Files.writeString(file, pem, StandardCharsets.UTF_8);
                certificate = readCertificates(pem).getFirst();
            }
            return certificate;
        } catch (JOSEException | IOException e) {
            throw new IllegalStateException("Could not read the token signing key", e);
        }
    }

    /**
     * The certificates whose tokens are trusted: the server's own token-signing certificate, then
     * those of the trusted folder, by file name. A file that does not read is left out.
     */
    public List<Certificate> getTrustedCertificates() {
        List<Certificate> certificates = new ArrayList<>();
        certificates.add(getTokenIssuerCertificate());
        for (String fileName : getTrustedTokenIssuerCertFileNames()) {
            try {
                certificates.addAll(readCertificates(Files.readString(trustedDir().resolve(fileName), StandardCharsets.UTF_8)));
            } catch (IOException | IllegalArgumentException e) {
                log.warn("Trusted certificate file {} does not read: {}", fileName, e.getMessage());
            }
        }
        return certificates;
    }

    /**
     * The file names in the trusted folder, sorted.
     */
    public List<String> getTrustedTokenIssuerCertFileNames() {
        if (!Files.isDirectory(trustedDir())) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(trustedDir())) {
            return files.filter(Files::isRegularFile).map(file -> file.getFileName().toString()).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list " + trustedDir(), e);
        }
    }

    /**
     * @return false when the trusted folder has no such file
     */
    public boolean deleteTrustedByFileName(String fileName) {
        Path file = trustedDir().resolve(fileName).normalize();
        if (!trustedDir().equals(file.getParent()) || !Files.isRegularFile(file)) {
            return false;
        }
        try {
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not delete " + file, e);
        }
    }

    /**
     * The certificate of the server's CA.
     */
    public synchronized Certificate getCACertificate() {
        KeyPair caKey = caKey();
        return readCertificates(home.readOrCreate(home.getSecurityDir().resolve("ca.crt"), () -> selfSigned(caKey, true))).getFirst();
    }

    /**
     * A TLS certificate (server and client authentication) for the public key, issued by the
     * server's CA to the subject, a host name or IP address, which it also names as its
     * alternative name, with the other alternative names given.
     *
     * @param publicKey an X.509 public key (SubjectPublicKeyInfo), in PEM or as Base64 DER
     * @throws IllegalArgumentException when the public key does not read
     */
    public Certificate createAndSignTLSCertificate(String subject, String publicKey, List<String> alternativeNames) {
        SubjectPublicKeyInfo keyInfo;
        try {
            keyInfo = SubjectPublicKeyInfo.getInstance(Base64.getMimeDecoder().decode(PEM_ARMOR.matcher(publicKey).replaceAll("")));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("The public key does not read", e);
        }
        X509Certificate ca = (X509Certificate) getCACertificate();
        try {
            List<GeneralName> names = new ArrayList<>();
            Stream.concat(Stream.of(subject), alternativeNames.stream()).forEach(name -> names.add(generalName(name)));
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            extensions.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            extensions.addExtension(Extension.extendedKeyUsage, false,
                    new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth}));
            extensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(GeneralName[]::new)));
            return sign(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), commonName(subject), keyInfo,
                    caKey().getPrivate(), TLS_VALIDITY, extensions);
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not make the certificate", e);
        }
    }

    private Path trustedDir() {
        return home.getSecurityDir().resolve("trusted");
    }

    private KeyPair caKey() {
        String pem = home.readOrCreate(home.getSecurityDir().resolve("ca.key"), CertificateService::newCaKey);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(
                    Base64.getMimeDecoder().decode(PEM_ARMOR.matcher(pem).replaceAll(""))));
            RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
            PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(crtKey.getModulus(), crtKey.getPublicExponent()));
            return new KeyPair(publicKey, privateKey);
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new IllegalStateException("Could not read the CA key", e);
        }
    }

    private static String newCaKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not make the CA key", e);
        }
    }

    /**
     * A PEM certificate of the key, issued by itself to the server's service id.
     */
    private String selfSigned(KeyPair key, boolean ca) {
        try {
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            extensions.addExtension(Extension.keyUsage, true,
                    new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
            X500Name name = commonName(home.getServiceId() + (ca ? " CA" : ""));
            return PemHelper.certificateAsPemString(sign(name, name, SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()),
                    key.getPrivate(), ISSUER_VALIDITY, extensions));
        } catch (IOException | CertificateException e) {
            throw new IllegalStateException("Could not make a certificate", e);
        }
    }

    private Certificate sign(X500Name issuer, X500Name subject, SubjectPublicKeyInfo publicKey, PrivateKey issuerKey,
                             Duration validity, ExtensionsGenerator extensions) {
        Instant now = Instant.now();
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(new BigInteger(63, random).add(BigInteger.ONE)));
        generator.setSignature(SIGNATURE_ALGORITHM_ID);
        generator.setIssuer(issuer);
        generator.setSubject(subject);
        generator.setStartDate(new Time(Date.from(now.minus(Duration.ofMinutes(5)))));
        generator.setEndDate(new Time(Date.from(now.plus(validity))));
        generator.setSubjectPublicKeyInfo(publicKey);
        generator.setExtensions(extensions.generate());
        try {
            TBSCertificate tbsCertificate = generator.generateTBSCertificate();
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(issuerKey);
            signature.update(tbsCertificate.getEncoded(ASN1Encoding.DER));
            DERSequence certificate = new DERSequence(new ASN1Encodable[]{tbsCertificate, SIGNATURE_ALGORITHM_ID,
                    new DERBitString(signature.sign())});
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate.getEncoded(ASN1Encoding.DER)));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Could not sign the certificate", e);
        }
    }

    private static X500Name commonName(String name) {
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name).build();
    }

    /**
     * An IP address (IPv6 with or without brackets) or else a DNS name.
     */
    private static GeneralName generalName(String name) {
        String host = name.startsWith("[") && name.endsWith("]") ? name.substring(1, name.length() - 1) : name;
        return IPV4.matcher(host).matches() || host.contains(":")
                ? new GeneralName(GeneralName.iPAddress, host) : new GeneralName(GeneralName.dNSName, host);
    }

    /**
     * The certificates of PEM text, in order.
     *
     * @throws IllegalArgumentException when the text holds none
     */
    private static List<Certificate> readCertificates(String pem) {
        try {
            List<Certificate> certificates = List.copyOf(CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
            if (certificates.isEmpty()) {
                throw new IllegalArgumentException("No certificate found");
            }
            return certificates;
        } catch (CertificateException e) {
            throw new IllegalArgumentException("No certificate found: " + e.getMessage(), e);
        }
    }
}
