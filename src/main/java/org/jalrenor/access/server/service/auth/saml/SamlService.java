/*
 * Keeps SAML provider settings in a concurrent map keyed by name, plus a volatile on/off switch
 * and a lazily made self-signed RSA certificate whose private key is held only in encrypted form.
 * login checks the switch and narrows the settings to the enabled ones. It then hands the response
 * to SamlResponseValidator with a method reference that yields the decryption key, finds or
 * creates the user, merges groups, refuses disabled users and records the login. decryptionKey
 * returns null until getPublicCertificateForEncryption has run once. All of this state sits in
 * fields of this bean.
 */
package org.jalrenor.access.server.service.auth.saml;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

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
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.exception.UserDisabledException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.authentication.SamlAuthenticationUrlData;
import org.jalrenor.access.server.model.authentication.SamlGeneralSetting;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.jalrenor.access.server.service.auth.saml.SamlResponseValidator.SamlLogin;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.user.CustomDatumSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.access.user.UsersUtil.BuiltInUserProperty;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

/**
 * The SAML identity providers (kept in memory by name), the global switch, the server's
 * certificate for encrypted assertions, and the login of a user from a provider's response.
 */
@Slf4j
@Service
public class SamlService {

    /**
     * 3650 days, about ten years, counted from the moment the certificate is generated.
     */
    private static final Duration ENCRYPTION_CERTIFICATE_VALIDITY = Duration.ofDays(3650);

    /**
     * Keyed by setting name; the concurrent map makes each create, update and delete atomic for
     * its name without a lock.
     */
    private final Map<String, SamlSetting> settings = new ConcurrentHashMap<>();
    private final SamlResponseValidator responseValidator;
    private final UsersService usersService;
    private final GroupsService groupsService;
    private final EncryptionWrapperService encryptionWrapperService;
    /**
     * Starts false, so SAML is off until setGeneralSettings turns it on; volatile so login on
     * other threads sees the change.
     */
    private volatile boolean enable;
    /**
     * The certificate for encrypted assertions in PEM form, and its private key (PKCS#8) encrypted
     * with the master key; null until asked for.
     */
    private volatile EncryptionKey encryptionKey;

    /**
     * The certificate and its key are swapped together as one object, so a reader of the volatile
     * field never pairs a certificate with another certificate's key.
     */
    private record EncryptionKey(String certificate, String encryptedPrivateKey) {
    }

    public SamlService(SamlResponseValidator responseValidator, UsersService usersService, GroupsService groupsService,
                       EncryptionWrapperService encryptionWrapperService) {
        this.responseValidator = responseValidator;
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.encryptionWrapperService = encryptionWrapperService;
    }

    /**
     * @throws ClientErrorException (409) when a setting of that name exists
     */
    public void create(SamlSetting samlSetting) {
        // putIfAbsent returns the value already stored and leaves it in place, so a second create
        // of "idp-a" throws 409 and the first setting stays.
        if (settings.putIfAbsent(samlSetting.name(), samlSetting) != null) {
            throw new ClientErrorException("SAML setting '" + samlSetting.name() + "' already exists", Response.Status.CONFLICT);
        }
        log.info("Created SAML setting '{}'", samlSetting.name());
    }

    /**
     * @throws NotFoundException when there is no setting of that name
     */
    public void update(SamlSetting samlSetting) {
        // computeIfPresent replaces only an existing entry and returns null for an absent name, so
        // update never adds a setting.
        if (settings.computeIfPresent(samlSetting.name(), (name, current) -> samlSetting) == null) {
            throw new NotFoundException("SAML setting '" + samlSetting.name() + "' not found");
        }
    }

    /**
     * @throws NotFoundException when there is no setting of that name
     */
    public void delete(String name) {
        // The null check comes first because ConcurrentHashMap.remove throws NullPointerException
        // on a null key; a null name gets the same NotFoundException instead.
        if (name == null || settings.remove(name) == null) {
            throw new NotFoundException("SAML setting '" + name + "' not found");
        }
        log.info("Deleted SAML setting '{}'", name);
    }

    public List<SamlSetting> list() {
        // The map has no order, so sorting by name gives callers a stable one; toList returns an
        // unmodifiable list.
        return settings.values().stream().sorted(Comparator.comparing(SamlSetting::name)).toList();
    }

    public Optional<SamlSetting> getSetting(String name) {
        // ConcurrentHashMap.get also rejects null keys, hence the guard.
        return name == null ? Optional.empty() : Optional.ofNullable(settings.get(name));
    }

    public SamlGeneralSetting getGeneralSettings() {
        // Only reports whether a certificate has been generated; asking never generates one.
        return SamlGeneralSetting.builder().enable(enable).certificateIsPresent(encryptionKey != null).build();
    }

    /**
     * Only the switch is taken; whether the certificate is present is the server's to say.
     */
    public void setGeneralSettings(SamlGeneralSetting generalSetting) {
        // A null setting turns SAML off.
        enable = generalSetting != null && generalSetting.isEnable();
    }

    /**
     * The login links of the enabled providers, while SAML is on.
     */
    public List<SamlAuthenticationUrlData> getAuthenticateUrlData() {
        // While SAML is off the login page gets an empty list, not an error.
        if (!enable) {
            return List.of();
        }
        // Built from list(), so the links come out sorted by name.
        return list().stream()
                .filter(SamlSetting::enableIntegration)
                .map(setting -> SamlAuthenticationUrlData.builder().name(setting.name()).url(setting.loginUrl())
                        .autoRedirect(setting.autoRedirect()).build())
                .toList();
    }

    /**
     * The server's certificate (PEM) with which providers encrypt assertions for it; made on first
     * call, and made anew with regenerate.
     */
    public synchronized String getPublicCertificateForEncryption(boolean regenerate) {
        // Synchronized so two first callers cannot generate two different keys. After regenerate,
        // decryptionKey reads the new key, so assertions encrypted for the old certificate no
        // longer decrypt.
        if (encryptionKey == null || regenerate) {
            encryptionKey = newEncryptionKey();
            log.info("Generated the SAML encryption certificate");
        }
        return encryptionKey.certificate();
    }

    /**
     * Logs in the user of a provider's response: the response must be signed with the certificate
     * of an enabled setting. The user is created when missing and the setting allows it; with
     * group sync the response's groups (those that exist here) are added to the user's.
     *
     * @return the stored user
     * @throws UnauthorizedException when SAML is off, the response is not valid, or the user is
     *                               missing and may not be created
     */
    public User login(String samlResponse, String remoteAddress) {
        if (!enable) {
            throw new UnauthorizedException("SAML login is disabled");
        }
        // The enabled settings are read once here; the validator returns one of them as
        // login.setting(), which the steps below use.
        List<SamlSetting> enabled = list().stream().filter(SamlSetting::enableIntegration).toList();
        if (enabled.isEmpty()) {
            throw new UnauthorizedException("No SAML provider is enabled");
        }
        // Time comes from ClockUtils, not Instant.now(); the key is passed as a method reference,
        // so it is decrypted only if the validator calls it.
        SamlLogin login = responseValidator.validate(samlResponse, enabled, Instant.ofEpochMilli(ClockUtils.epochMillis()), this::decryptionKey);
        SamlSetting setting = login.setting();
        // Without group sync the set is empty: addGroups then returns an existing user unchanged
        // (every name of an empty set is already present) and a new user gets no groups.
        Set<String> groups = setting.syncGroups() ? existingGroups(login.groups()) : Set.of();
        // A found user gets the groups merged; otherwise createUser runs, which throws when the
        // setting does not allow creation.
        User user = usersService.findOptionalUser(login.username())
                .map(found -> addGroups(found, groups))
                .orElseGet(() -> createUser(login, groups));
        // Checked on the found or created user; only users who pass reach the last-login update.
        if (user.getStatus() == UserStatus.DISABLED) {
            throw new UserDisabledException("User " + user.getUsername() + " is disabled");
        }
        usersService.updateLastLogin(user.getUsername(), ClockUtils.epochMillis(), remoteAddress);
        log.info("User '{}' logged in through SAML provider '{}'", user.getUsername(), setting.name());
        // Read again after updateLastLogin rather than returning the user held here.
        return usersService.findByUsername(user.getUsername());
    }

    /**
     * The private key of the certificate for encrypted assertions; null while there is none.
     */
    private PrivateKey decryptionKey() {
        // The volatile field is read once, so the null check and the decryption use the same key
        // even if it is regenerated meanwhile.
        EncryptionKey key = encryptionKey;
        if (key == null) {
            return null;
        }
        try {
            // The stored text is the Base64 PKCS#8 key encrypted by the master wrapper; decrypting
            // gives the Base64 back, which decodes to the DER bytes KeyFactory needs.
            String privateKey = encryptionWrapperService.getMasterEncryptionWrapper().decryptIfNeeded(key.encryptedPrivateKey()).getDecryptedData();
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        } catch (GeneralSecurityException e) {
            // A key that cannot be parsed ends the login with an unchecked exception.
            throw new IllegalStateException("Could not read the SAML encryption key", e);
        }
    }

    private Set<String> existingGroups(Set<String> names) {
        // Names from the response with no group here are dropped: a response with {admins, guests}
        // where only admins is defined gives {admins}.
        return groupsService.findByNames(List.copyOf(names), false).stream().map(Group::getName).collect(Collectors.toSet());
    }

    private User addGroups(User user, Set<String> groups) {
        // A user whose groups are null counts as having none.
        Set<UserGroup> current = user.getGroups() == null ? Set.of() : user.getGroups();
        Set<String> currentNames = current.stream().map(UserGroup::getName).collect(Collectors.toSet());
        // Nothing new means no save. Groups are only ever added here, so a group the provider
        // stops sending stays on the user.
        if (currentNames.containsAll(groups)) {
            return user;
        }
        Set<UserGroup> all = new HashSet<>(current);
        // Current {dev} and response {dev, ops} give {dev, ops}, with ops wrapped as a new
        // UserGroup.
        groups.stream().filter(group -> !currentNames.contains(group)).map(UserGroup::new).forEach(all::add);
        // Saves a copy of the user carrying the merged set and returns what the save returns.
        return usersService.save(user.toBuilder().groups(all).build());
    }

    private User createUser(SamlLogin login, Set<String> groups) {
        if (!login.setting().autoUserCreation()) {
            throw new UnauthorizedException("User " + login.username() + " does not exist and SAML provider '"
                    + login.setting().name() + "' does not create users");
        }
        // New users get the SAML realm, the response's email, the synced groups, and an
        // updatable_profile custom datum of "true" or "false" taken from the setting's
        // allowUserToAccessProfile.
        UserSpec spec = UserSpec.builder()
                .username(login.username())
                .email(login.email())
                .realm(Realm.SAML)
                .groups(groups)
                .customData(Map.of(BuiltInUserProperty.updatable_profile.name(),
                        CustomDatumSpec.builder().value(String.valueOf(login.setting().allowUserToAccessProfile())).build()))
                .build();
        return usersService.createAnonymous(spec, false);
    }

    private EncryptionKey newEncryptionKey() {
        try {
            // 2048-bit RSA pair; its public half goes into the certificate and its private half
            // signs it.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            Instant now = Instant.ofEpochMilli(ClockUtils.epochMillis());
            // Issuer and subject are the same name, so the certificate is self-signed.
            X500Name name = new X500Name("CN=access-saml-encryption");
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            // BigInteger(64, random) is non-negative and below 2^64, giving a random
            // positive-or-zero serial.
            tbs.setSerialNumber(new ASN1Integer(new BigInteger(64, new SecureRandom())));
            tbs.setIssuer(name);
            tbs.setSubject(name);
            tbs.setStartDate(new Time(java.util.Date.from(now)));
            tbs.setEndDate(new Time(java.util.Date.from(now.plus(ENCRYPTION_CERTIFICATE_VALIDITY))));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
            // The same algorithm goes inside the signed part and again in the outer sequence
            // below; X.509 requires the two to match.
            tbs.setSignature(algorithm);
            TBSCertificate tbsCertificate = tbs.generateTBSCertificate();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            // Signs the DER encoding of the to-be-signed part with the pair's own private key.
            signature.update(tbsCertificate.getEncoded(ASN1Encoding.DER));
            // Builds the X.509 Certificate SEQUENCE in its fixed order: to-be-signed part,
            // signature algorithm, signature bits.
            ASN1EncodableVector certificate = new ASN1EncodableVector();
            certificate.add(tbsCertificate);
            certificate.add(algorithm);
            certificate.add(new DERBitString(signature.sign()));
            // Parsing the DER through CertificateFactory gives a Certificate for PEM output and
            // fails with CertificateException on a malformed structure.
            Certificate parsed = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(new DERSequence(certificate).getEncoded(ASN1Encoding.DER)));
            // Stored as Base64 PKCS#8 and encrypted by the master wrapper; decryptionKey undoes
            // these steps in reverse.
            String privateKey = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
            return new EncryptionKey(Saml2Utils.toPem(parsed), encryptionWrapperService.getMasterEncryptionWrapper().encrypt(privateKey));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not generate the SAML encryption certificate", e);
        }
    }
}
