/*
 * Integration test of the profile-token and re-authentication filters. The nested ProfileResource
 * is registered as a component; it issues a USER_PROFILE_TOKEN cookie holding an encrypted
 * "username:millis" value, and its edit endpoints carry the filter annotations. Before each test
 * two users are reset and a service-admin token is obtained. Calls are then made as a given user
 * by pairing that token with the X-Origin-Username header.
 */
package org.jalrenor.access.server.rest.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.glassfish.jersey.message.internal.NewCookieProvider;
import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.common.ClockUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * The profile-token and re-authentication filters, on a test resource whose token endpoint sets
 * the cookie as UiUserProfileSubResource does.
 */
@Import(ProfileFiltersTest.ProfileResource.class)
class ProfileFiltersTest extends AccessServerTestBase {

    @Component
    @Path("/test/profile")
    public static class ProfileResource {

        private final EncryptionWrapperService encryptionWrapperService;

        public ProfileResource(EncryptionWrapperService encryptionWrapperService) {
            this.encryptionWrapperService = encryptionWrapperService;
        }

        @GET
        public Response issue() {
            // The token is the master encryption wrapper's encryption of "username:issue millis".
            // The username is fixed, so the cookie always belongs to the first test user, whoever
            // asks for it.
            String token = encryptionWrapperService.getMasterEncryptionWrapper().encrypt("%s:%s".formatted("pat", ClockUtils.epochMillis()));
            // The cookie lives 30 minutes (1800 seconds), is HttpOnly and covers every path.
            return Response.noContent().cookie(new NewCookieProvider().fromString(String.join(";",
                    "USER_PROFILE_TOKEN=" + token, "path=/", "max-age=" + TimeUnit.MINUTES.toSeconds(30L), "httponly"))).build();
        }

        @GET
        @Path("edit")
        @ValidateUserProfileToken
        public Response edit() {
            return Response.noContent().build();
        }

        /**
         * Unlike GET edit, this endpoint needs a re-authentication header on top of a valid
         * profile token.
         */
        @POST
        @Path("edit")
        @ReAuthenticate
        @ValidateUserProfileToken
        public Response reauthenticatedEdit() {
            return Response.noContent().build();
        }
    }

    @Autowired
    private EncryptionWrapperService encryptionWrapperService;
    private String serviceAdmin;

    @BeforeEach
    void users() throws Exception {
        createUser("pat", "Pat-pass1");
        createUser("quinn", "Quinn-pass1");
        serviceAdmin = serviceAdminToken("router@profile");
    }

    /**
     * Puts the service-admin bearer pair and the X-Origin-Username pair in the first four slots,
     * then copies the caller's extra header pairs after them.
     */
    private String[] as(String username, String... headers) {
        String[] all = new String[4 + headers.length];
        System.arraycopy(new String[]{"Authorization", "Bearer " + serviceAdmin, "X-Origin-Username", username}, 0, all, 0, 4);
        System.arraycopy(headers, 0, all, 4, headers.length);
        return all;
    }

    /**
     * The cookie the token endpoint sets, as a browser sends it back.
     */
    private String issuedCookie() throws Exception {
        // The issuing endpoint is called directly rather than through call, because call returns
        // only status and body and the Set-Cookie header is needed here.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/access/api/test/profile"))
                .header("Authorization", "Bearer " + serviceAdmin).header("X-Origin-Username", "pat").build(), HttpResponse.BodyHandlers.ofString());
        // Keeps only the "USER_PROFILE_TOKEN=value" part before the first ';' and drops path,
        // max-age and httponly, as a browser does when sending the cookie back. orElseThrow fails
        // the test if no cookie was set.
        return response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    /**
     * Same encoding as basic, but returned as a single header value for the re-authentication
     * header rather than as an Authorization pair.
     */
    private static String reauthentication(String username, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void profileTokenIssuedAsCookiePassesAndAMissingExpiredOrForeignOneDoesNot() throws Exception {
        // With the issued cookie, the filtered call reaches the resource and answers 204 No
        // Content.
        assertEquals(204, call("GET", "/test/profile/edit", null, as("pat", "Cookie", issuedCookie())).status());

        // With no profile token at all, the filter answers 403.
        assertEquals(403, call("GET", "/test/profile/edit", null, as("pat")).status());
        // This token was issued 31 minutes ago, one minute past the cookie's 30-minute lifetime.
        // It is sent in the edit-profile token header instead of a cookie and is refused.
        String expired = encryptionWrapperService.getMasterEncryptionWrapper().encrypt("pat:" + (ClockUtils.epochMillis() - TimeUnit.MINUTES.toMillis(31)));
        assertEquals(403, call("GET", "/test/profile/edit", null, as("pat", "X-JFrog-Edit-Profile-Token", expired)).status());
        // The cookie names the first user, so presenting it while acting as the second user is
        // refused.
        assertEquals(403, call("GET", "/test/profile/edit", null, as("quinn", "Cookie", issuedCookie())).status());
    }

    @Test
    void reAuthenticationNeedsTheCallersOwnPassword() throws Exception {
        String cookie = issuedCookie();
        // The cookie is fetched once and reused, so each case below differs only in the
        // re-authentication header.
        assertEquals(204, call("POST", "/test/profile/edit", null, as("pat", "Cookie", cookie, "X-JFrog-Reauthentication", reauthentication("pat", "Pat-pass1"))).status());

        // A wrong password, a missing header and another user's valid credentials are each refused
        // with 403.
        assertEquals(403, call("POST", "/test/profile/edit", null, as("pat", "Cookie", cookie, "X-JFrog-Reauthentication", reauthentication("pat", "wrong"))).status());
        assertEquals(403, call("POST", "/test/profile/edit", null, as("pat", "Cookie", cookie)).status());
        assertEquals(403, call("POST", "/test/profile/edit", null, as("pat", "Cookie", cookie, "X-JFrog-Reauthentication", reauthentication("quinn", "Quinn-pass1"))).status());
    }
}
