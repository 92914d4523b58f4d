/*
 * Exercises the self-service profile at /ui/users/user_profile, which needs both the service-admin
 * token acting for the user and the profile-token cookie. Before each test, usersService makes a
 * user with an email and an updatable profile. GET user_profile is then sent with java.net.http so
 * that its Set-Cookie header can be read, and that cookie is kept for the test. withProfileToken
 * joins the cookie to the acting headers, and as appends any extra header pairs after the four
 * acting ones.
 */
package org.jalrenor.access.server.rest.resource.ui.user.editprofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.mail.MailStandIn;
import org.jalrenor.access.server.service.user.EditUserRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The user's own profile at /ui/users/user_profile (and its API key), opened with the profile token
 * that GET /ui/users/user_profile sets as a cookie; also the deprecated PATCH /ui/user_profile.
 */
class UiUserProfileSubResourceTest extends AccessServerTestBase {

    @Autowired
    private MailStandIn mailStandIn;
    @Autowired
    private UserLoginService userLoginService;
    private String serviceAdmin;
    private String cookie;

    @BeforeEach
    void userWithAnUpdatableProfile() throws Exception {
        createUser("uiu-pia", "Pia-pass1");
        usersService.edit("uiu-pia", EditUserRequest.builder().email("pia@uiu.io").profileUpdatable(true).build());
        serviceAdmin = serviceAdminToken("router@uiuprofile");
        // Goes straight to /access/api/ui/users/user_profile on the test port, because the
        // response headers are needed and not only the status and body.
        HttpResponse<String> profile = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/access/api/ui/users/user_profile"))
                .header("Authorization", "Bearer " + serviceAdmin).header("X-Origin-Username", "uiu-pia").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("uiu-pia", JSON.readTree(profile.body()).get("username").asText());
        // Keeps only name=value from Set-Cookie and drops the attributes after the first
        // semicolon, so the value can be sent back as a Cookie header.
        cookie = profile.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    /**
     * Copies the four acting header strings first, then appends the caller's extra pairs after
     * them.
     */
    private String[] as(String username, String... headers) {
        String[] all = new String[4 + headers.length];
        System.arraycopy(new String[]{"Authorization", "Bearer " + serviceAdmin, "X-Origin-Username", username}, 0, all, 0, 4);
        System.arraycopy(headers, 0, all, 4, headers.length);
        return all;
    }

    private String[] withProfileToken(String... headers) {
        String[] all = new String[2 + headers.length];
        System.arraycopy(new String[]{"Cookie", cookie}, 0, all, 0, 2);
        System.arraycopy(headers, 0, all, 2, headers.length);
        return as("uiu-pia", all);
    }

    @Test
    void unlocksAndEditsTheProfileOnlyWithItsToken() throws Exception {
        createUser("uiu-quin", "Quin-pass1");
        // uiu-quin was never made profile-updatable, and it gets 403 on its profile.
        assertEquals(403, call("GET", "/ui/users/user_profile", null, as("uiu-quin")).status());

        // Unlock checks the password: a wrong one gives 403, and the right one returns the
        // profile.
        assertEquals(403, call("POST", "/ui/users/user_profile/unlock", "{\"password\":\"wrong\"}", withProfileToken()).status());
        assertEquals("pia@uiu.io", call("POST", "/ui/users/user_profile/unlock", "{\"password\":\"Pia-pass1\"}", withProfileToken()).json().get("email").asText());

        // HTTP Basic credentials of the user, sent in the reauthentication header along with the
        // edits below.
        String reauthentication = "Basic " + Base64.getEncoder().encodeToString("uiu-pia:Pia-pass1".getBytes(StandardCharsets.UTF_8));
        String edit = "{\"email\":\"pia2@uiu.io\",\"password\":\"Pia-pass2\"}";
        // Without the profile cookie the edit is refused even with reauthentication; with both it
        // succeeds and changes the email and the password.
        assertEquals(403, call("PATCH", "/ui/users/user_profile", edit, as("uiu-pia", "X-JFrog-Reauthentication", reauthentication)).status());
        assertEquals(204, call("PATCH", "/ui/users/user_profile", edit, withProfileToken("X-JFrog-Reauthentication", reauthentication)).status());
        assertEquals("pia2@uiu.io", usersService.findByUsername("uiu-pia").getEmail());
        assertEquals(200, call("POST", "/v1/auth/authenticate", "{\"username\":\"uiu-pia\",\"password\":\"Pia-pass2\"}").status());

        // The reference_token of the identity token works as a bearer token for /v1/tokens/me.
        JsonNode identity = call("POST", "/ui/users/user_profile/identity_token", "{\"description\":\"ide\"}", withProfileToken()).json();
        assertEquals("uiu-pia", identity.get("username").asText());
        assertEquals(200, call("GET", "/v1/tokens/me", null, bearer(identity.get("reference_token").asText())).status());
    }

    @Test
    void verifiesTheEmailWithTheMailedCode() throws Exception {
        assertEquals(204, call("GET", "/ui/users/user_profile/verify_email", null, withProfileToken()).status());
        // Keeps only the digits of the mailed text as the code, so the mail must carry no other
        // digits.
        String code = mailStandIn.lastSentTo("pia@uiu.io").orElseThrow().text().replaceAll("\\D", "");
        // A wrong code is answered with 400.
        assertEquals(400, call("PUT", "/ui/users/user_profile/verify_email", "{\"otp\":1}", withProfileToken()).status());
        assertEquals(204, call("PUT", "/ui/users/user_profile/verify_email", "{\"otp\":" + code + "}", withProfileToken()).status());
        assertTrue(call("POST", "/ui/users/user_profile/unlock", "{\"password\":\"Pia-pass1\"}", withProfileToken()).json().get("emailVerified").asBoolean());
    }

    @Test
    void managesTheApiKeyUnlessItsCreationIsBlocked() throws Exception {
        String apiKey = call("PUT", "/ui/users/user_profile/api_key", "{}", withProfileToken()).json().get("apiKey").asText();
        assertEquals(apiKey, call("GET", "/ui/users/user_profile/api_key", null, withProfileToken()).json().get("apiKey").asText());
        assertEquals(200, call("DELETE", "/ui/users/user_profile/api_key", null, withProfileToken()).status());
        assertTrue(call("GET", "/ui/users/user_profile/api_key", null, withProfileToken()).json().get("apiKey").isNull());

        // The flag lives on the shared UserLoginService, so it is reset in finally to keep it from
        // leaking into other tests.
        userLoginService.setDisableApiKeyCreation(true);
        try {
            assertEquals(403, call("PUT", "/ui/users/user_profile/api_key", "{}", withProfileToken()).status());
        } finally {
            userLoginService.setDisableApiKeyCreation(false);
        }
    }

    @Test
    void editsTheProfileThroughTheDeprecatedPath() throws Exception {
        // The deprecated path works with the acting headers alone and no cookie, but the user's
        // own token is refused.
        assertEquals(204, call("PATCH", "/ui/user_profile", "{\"email\":\"pia3@uiu.io\"}", as("uiu-pia")).status());
        assertEquals("pia3@uiu.io", usersService.findByUsername("uiu-pia").getEmail());
        assertEquals(403, call("PATCH", "/ui/user_profile", "{\"email\":\"pia4@uiu.io\"}", bearer(tokenOf("uiu-pia", "Pia-pass1", "{}"))).status());
    }
}
