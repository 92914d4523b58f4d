/*
 * Tests the SAML provider settings and the SAML login at /ui/saml against two identity providers
 * started once for the class, idp and otherIdp. The setting() entries point at idp, so a response
 * signed by otherIdp must fail the signature check. Before each test the general enable switch is
 * read, and afterwards it is set back and the ui-idp and ui-login settings are deleted, so tests
 * leave no SAML state behind. Logins post a form holding a Base64 SAMLResponse, and optionally a
 * RelayState, to /ui/saml/login; encrypted() wraps a signed assertion for the server's own
 * encryption certificate.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.stubs.saml.SamlIdentityProviderStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class UiSamlResourceTest extends AccessServerTestBase {

    /**
     * Both providers use this audience and setting() sends it as serviceProviderName, so the
     * audience check passes unless a test sets another name.
     */
    private static final String AUDIENCE = "access-ui";

    /**
     * idp's URL and certificate go into every setting; otherIdp signs responses and owns a
     * certificate the server must refuse.
     */
    private static SamlIdentityProviderStandIn idp;
    private static SamlIdentityProviderStandIn otherIdp;

    /**
     * Used to make sure the saml-readers group exists before the group-sync login.
     */
    @Autowired
    private GroupsService groupsService;
    @Autowired
    private TokenService tokenService;

    private String[] uiAdmin;
    /**
     * The enable switch as found before the test, written back in restore().
     */
    private boolean samlWasEnabled;

    @BeforeAll
    static void identityProviders() throws Exception {
        idp = new SamlIdentityProviderStandIn(0, AUDIENCE, "http://localhost/access/api/ui/saml/login");
        idp.start();
        otherIdp = new SamlIdentityProviderStandIn(0, AUDIENCE, "http://localhost/access/api/ui/saml/login");
        otherIdp.start();
    }

    @AfterAll
    static void stopIdentityProviders() {
        idp.stop();
        otherIdp.stop();
    }

    @BeforeEach
    void uiAdmin() throws Exception {
        uiAdmin = new String[]{"Authorization", "Bearer " + serviceAdminToken("router@saml"), "X-Origin-Username", "admin"};
        samlWasEnabled = call("GET", "/ui/saml/general_settings", null, uiAdmin).json().get("enable").asBoolean();
    }

    @AfterEach
    void restore() throws Exception {
        // Runs after every test whatever it created; delete statuses are ignored because a test
        // may have made neither setting.
        call("PUT", "/ui/saml/general_settings", "{\"enable\":" + samlWasEnabled + "}", uiAdmin);
        for (String name : List.of("ui-idp", "ui-login")) {
            call("DELETE", "/ui/saml/" + name, null, uiAdmin);
        }
    }

    /**
     * A complete entry pointing at idp: its login and logout URLs, its certificate PEM, AUDIENCE
     * as service provider name, users created on first login, and groups and email taken from the
     * groups and email attributes. Tests change single fields with put before sending.
     */
    private static ObjectNode setting(String name) {
        return JSON.createObjectNode()
                .put("name", name)
                .put("enableIntegration", true)
                .put("verifyAudienceRestriction", true)
                .put("loginUrl", idp.getUrl() + "/login")
                .put("logoutUrl", idp.getUrl() + "/logout")
                .put("certificate", idp.getCertificatePem())
                .put("serviceProviderName", AUDIENCE)
                .put("autoUserCreation", true)
                .put("syncGroups", true)
                .put("groupAttribute", "groups")
                .put("emailAttribute", "email");
    }

    /**
     * Creates the entry and then turns SAML on, because with the switch off every login is
     * refused, as the last test shows.
     */
    private void loginSetting(ObjectNode setting) throws Exception {
        Answer created = call("POST", "/ui/saml", setting.toString(), uiAdmin);
        assertEquals(201, created.status(), created.body());
        assertEquals(204, call("PUT", "/ui/saml/general_settings", "{\"enable\":true}", uiAdmin).status());
    }

    /**
     * Posted without auth headers, as a browser form would be; RelayState is left out entirely
     * when null.
     */
    private Answer login(String samlResponse, String relayState) throws IOException, InterruptedException {
        String form = "SAMLResponse=" + URLEncoder.encode(samlResponse, StandardCharsets.UTF_8)
                + (relayState == null ? "" : "&RelayState=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8));
        return call("POST", "/ui/saml/login", form);
    }

    @Test
    void managesSettingsAndTheGeneralSwitch() throws Exception {
        Answer created = call("POST", "/ui/saml", setting("ui-idp").toString(), uiAdmin);
        assertEquals(201, created.status(), created.body());
        assertEquals(AUDIENCE, created.json().get("serviceProviderName").asText());
        assertEquals("ui-idp", call("GET", "/ui/saml/ui-idp", null, uiAdmin).json().get("name").asText());
        assertTrue(call("GET", "/ui/saml", null, uiAdmin).json().findValuesAsText("name").contains("ui-idp"));
        // An update with autoRedirect true is kept and read back.
        assertEquals(200, call("PUT", "/ui/saml/ui-idp", setting("ui-idp").put("autoRedirect", true).toString(), uiAdmin).status());
        assertTrue(call("GET", "/ui/saml/ui-idp", null, uiAdmin).json().get("autoRedirect").asBoolean());
        // A certificate value that doesn't parse makes the update fail with 400.
        Answer badCertificate = call("PUT", "/ui/saml/ui-idp", setting("ui-idp").put("certificate", "MIIBroken").toString(), uiAdmin);
        assertEquals(400, badCertificate.status(), badCertificate.body());
        assertEquals(204, call("DELETE", "/ui/saml/ui-idp", null, uiAdmin).status());
        assertEquals(404, call("GET", "/ui/saml/ui-idp", null, uiAdmin).status());

        // The switch is flipped away from its start value so that a real change is seen; restore()
        // sets it back.
        assertEquals(204, call("PUT", "/ui/saml/general_settings", "{\"enable\":" + !samlWasEnabled + "}", uiAdmin).status());
        assertEquals(!samlWasEnabled, call("GET", "/ui/saml/general_settings", null, uiAdmin).json().get("enable").asBoolean());

        createUser("saml-ui-user", "Saml-pass1");
        // A plain user acting through the same service token gets 403 on the settings list.
        assertEquals(403, call("GET", "/ui/saml", null, "Authorization", uiAdmin[1], "X-Origin-Username", "saml-ui-user").status());
    }

    @Test
    void givesAndRegeneratesTheEncryptionCertificate() throws Exception {
        // Two reads return the same PEM, so the certificate is kept between calls; a PUT makes a
        // different one, which later reads then return.
        Answer first = call("GET", "/ui/saml/key/public", null, uiAdmin);
        assertEquals(200, first.status(), first.body());
        assertTrue(first.body().startsWith("-----BEGIN CERTIFICATE-----"));
        assertEquals(first.body(), call("GET", "/ui/saml/key/public", null, uiAdmin).body());
        assertTrue(call("GET", "/ui/saml/general_settings", null, uiAdmin).json().get("certificateIsPresent").asBoolean());

        Answer regenerated = call("PUT", "/ui/saml/key/public", null, uiAdmin);
        assertEquals(200, regenerated.status());
        assertNotEquals(first.body(), regenerated.body());
        assertEquals(regenerated.body(), call("GET", "/ui/saml/key/public", null, uiAdmin).body());
    }

    @Test
    void theLoginPageListsTheEnabledProviders() throws Exception {
        // Two entries, ui-login enabled with autoRedirect and ui-idp with enableIntegration false;
        // only ui-login must appear in the login page data, which is read without auth headers.
        loginSetting(setting("ui-login").put("autoRedirect", true));
        assertEquals(201, call("POST", "/ui/saml", setting("ui-idp").put("enableIntegration", false).toString(), uiAdmin).status());
        JsonNode links = call("GET", "/ui/security/loginRelatedData", null).json().get("samlAuthenticationData");
        assertEquals(1, links.size(), links.toString());
        assertEquals("ui-login", links.get(0).get("name").asText());
        assertEquals(idp.getUrl() + "/login", links.get(0).get("url").asText());
        assertTrue(links.get(0).get("autoRedirect").asBoolean());

        // With the switch off no provider is listed, enabled or not.
        call("PUT", "/ui/saml/general_settings", "{\"enable\":false}", uiAdmin);
        assertEquals(0, call("GET", "/ui/security/loginRelatedData", null).json().get("samlAuthenticationData").size());
    }

    @Test
    void logsInAndCreatesTheUserWithItsGroups() throws Exception {
        // Creates saml-readers with no members if findByNames finds none; saml-unknown is left
        // absent so the login shows that groups the server lacks are dropped.
        groupsService.findByNames(List.of("saml-readers"), false).stream().findFirst()
                .orElseGet(() -> groupsService.createGroupWithUsers(GroupSpec.builder().name("saml-readers").build(), Set.of()));
        loginSetting(setting("ui-login"));
        String returnUrl = Base64.getEncoder().encodeToString("http://localhost:9999/ui/home?tab=1".getBytes(StandardCharsets.UTF_8));
        String relayState = tokenService.createToken(TokenSpec.create().subject("relay").scope("-")
                .extension("{\"return_url\":\"" + returnUrl + "\"}")).getAccessToken().getTokenValue();
        String samlResponse = idp.signedResponse("saml-carol", Map.of("groups", List.of("saml-readers", "saml-unknown"),
                "email", List.of("carol@example.com")));

        // Sent with HttpClient directly so the test can read the Location header alongside the
        // body.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + port + "/access/api/ui/saml/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=" + URLEncoder.encode(samlResponse, StandardCharsets.UTF_8)
                        + "&RelayState=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        JsonNode user = JSON.readTree(answer.body());
        assertEquals("saml-carol", user.get("name").asText());
        // Only saml-readers survives the group sync, since saml-unknown has no group on the
        // server.
        assertEquals("[\"saml-readers\"]", user.get("groups").toString());
        String location = answer.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith("http://localhost:9999/ui/home?tab=1&code="), location);

        // The stored user is in the SAML realm, with the email taken from the email attribute, the
        // synced group, and a last login time set.
        User stored = usersService.findByUsername("saml-carol");
        assertEquals(Realm.SAML, stored.getRealm());
        assertEquals("carol@example.com", stored.getEmail());
        assertEquals(Set.of(new UserGroup("saml-readers")), stored.getGroups());
        assertTrue(stored.getLastLoginTime() > 0);

        // A later login without RelayState also succeeds for the now existing user.
        Answer withoutRelay = login(idp.signedResponse("saml-carol", Map.of()), null);
        assertEquals(200, withoutRelay.status(), withoutRelay.body());
        usersService.deleteAnonymous("saml-carol");
    }

    /**
     * The response with its assertion encrypted, as a provider does with the server's certificate:
     * the key in the data's KeyInfo, or beside the data.
     */
    private static String encrypted(String samlResponse, String certificatePem, boolean keyBeside) throws Exception {
        // Init.init() sets up the Apache XML Security library before XMLCipher and KeyInfo are
        // used.
        Init.init();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for getElementsByTagNameNS to find the SAML Assertion
        // element.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(samlResponse)));
        Element assertion = (Element) document.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
        Element wrapper = document.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", "saml:EncryptedAssertion");
        // The Assertion moves into a new EncryptedAssertion placed where it was, so encrypting it
        // below leaves the encrypted data inside that wrapper.
        assertion.getParentNode().replaceChild(wrapper, assertion);
        wrapper.appendChild(assertion);
        // A fresh AES-128 key encrypts the assertion, and that key is wrapped with RSA-OAEP under
        // the public key of the given certificate, so only the holder of the matching private key
        // can unwrap it.
        KeyGenerator keys = KeyGenerator.getInstance("AES");
        keys.init(128);
        SecretKey key = keys.generateKey();
        XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
        keyCipher.init(XMLCipher.WRAP_MODE, CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.US_ASCII))).getPublicKey());
        EncryptedKey encryptedKey = keyCipher.encryptKey(document, key);
        XMLCipher cipher = XMLCipher.getInstance(XMLCipher.AES_128);
        cipher.init(XMLCipher.ENCRYPT_MODE, key);
        // With keyBeside false, the EncryptedKey travels inside the EncryptedData's KeyInfo.
        if (!keyBeside) {
            KeyInfo keyInfo = new KeyInfo(document);
            keyInfo.add(encryptedKey);
            cipher.getEncryptedData().setKeyInfo(keyInfo);
        }
        // With content false, the whole Assertion element is replaced by EncryptedData rather than
        // just its children.
        cipher.doFinal(document, assertion, false);
        // With keyBeside true, the encrypted key becomes an element of its own inside
        // EncryptedAssertion, after the EncryptedData.
        if (keyBeside) {
            wrapper.appendChild(keyCipher.martial(document, encryptedKey));
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // The changed document is serialised and Base64-encoded, the same form the SAMLResponse
        // field carries.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
        return Base64.getEncoder().encodeToString(xml.toByteArray());
    }

    @Test
    void logsInWithAnEncryptedAssertion() throws Exception {
        loginSetting(setting("ui-login"));
        String certificate = call("GET", "/ui/saml/key/public", null, uiAdmin).body();
        // Both key placements must be decrypted and accepted.
        for (boolean keyBeside : List.of(false, true)) {
            Answer answer = login(encrypted(idp.signedResponse("saml-fay", Map.of()), certificate, keyBeside), null);
            assertEquals(200, answer.status(), answer.body());
            assertEquals("saml-fay", answer.json().get("name").asText());
        }
        // Encrypting for a certificate other than the server's leaves a key the server cannot
        // unwrap, so the login gets 401.
        String forOtherServer = otherIdp.getCertificatePem();
        assertEquals(401, login(encrypted(idp.signedResponse("saml-fay", Map.of()), forOtherServer, false), null).status());
        usersService.deleteAnonymous("saml-fay");
    }

    @Test
    void refusesResponsesThatDoNotHold() throws Exception {
        loginSetting(setting("ui-login"));
        // otherIdp's signature doesn't match the certificate in the ui-login setting.
        Answer otherKey = login(otherIdp.signedResponse("saml-dan", Map.of()), null);
        assertEquals(401, otherKey.status());
        assertTrue(otherKey.body().contains("signature is not valid"), otherKey.body());

        // The two instants passed are 65 and 60 minutes in the past, and the server answers with
        // an expired error.
        Instant past = Instant.now().minus(Duration.ofHours(1));
        Answer expired = login(idp.signedResponse("saml-dan", Map.of(), past.minus(Duration.ofMinutes(5)), past), null);
        assertEquals(401, expired.status());
        assertTrue(expired.body().contains("expired"), expired.body());

        // Replacing the subject name after signing breaks the signature, so the response can't
        // claim admin; an arbitrary Base64 body also gets 401, and none of these attempts creates
        // saml-dan.
        String xml = new String(Base64.getDecoder().decode(idp.signedResponse("saml-dan", Map.of())), StandardCharsets.UTF_8);
        String tampered = Base64.getEncoder().encodeToString(xml.replace(">saml-dan<", ">admin<").getBytes(StandardCharsets.UTF_8));
        assertEquals(401, login(tampered, null).status());
        assertEquals(401, login("bm90IHhtbA==", null).status());
        assertTrue(usersService.findOptionalUser("saml-dan").isEmpty());
    }

    @Test
    void followsTheSettingsOfTheProvider() throws Exception {
        // A serviceProviderName that differs from the audience in idp's responses fails the
        // audience check.
        loginSetting(setting("ui-login").put("autoUserCreation", false).put("serviceProviderName", "someone-else"));
        Answer otherAudience = login(idp.signedResponse("saml-erin", Map.of()), null);
        assertEquals(401, otherAudience.status());
        assertTrue(otherAudience.body().contains("audience"), otherAudience.body());

        // With the audience right again but autoUserCreation false, an unknown user is refused
        // until it is created locally.
        assertEquals(200, call("PUT", "/ui/saml/ui-login", setting("ui-login").put("autoUserCreation", false).toString(), uiAdmin).status());
        Answer notCreated = login(idp.signedResponse("saml-erin", Map.of()), null);
        assertEquals(401, notCreated.status());
        assertTrue(notCreated.body().contains("does not exist"), notCreated.body());
        createUser("saml-erin", "Erin-pass1");
        assertEquals(200, login(idp.signedResponse("saml-erin", Map.of()), null).status());

        // With the switch off, even a valid response from idp for an existing user gets 401.
        assertEquals(204, call("PUT", "/ui/saml/general_settings", "{\"enable\":false}", uiAdmin).status());
        assertEquals(401, login(idp.signedResponse("saml-erin", Map.of()), null).status());
    }
}
