/*
 * Base for integration tests that start the full server and call its REST API over HTTP. A static
 * block creates one temporary home folder per JVM before Spring starts, and the
 * DynamicPropertySource hands its path to the server as access.home. Every subclass therefore
 * shares that home and the join key read from it. Tests build requests with call, get credentials
 * through basic, bearer, tokenOf or serviceAdminToken, and use createUser to reset users through
 * the injected UsersService.
 */
package org.jalrenor.access.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole server on a random port, with its home in a new folder, called over plain HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AccessServerTestBase {

    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static final Path HOME;

    static {
        try {
            // The folder is made in a static initializer because the DynamicPropertySource method
            // is static and runs before any instance exists. An IOException is rethrown unchecked
            // because a static initializer cannot throw a checked exception.
            HOME = Files.createTempDirectory("access-home");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @LocalServerPort
    protected int port;
    @Autowired
    protected UsersService usersService;

    private final HttpClient client = HttpClient.newHttpClient();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("access.home", HOME::toString);
    }

    /**
     * Status code and raw body of one response; json parses the body only when asked, so it throws
     * for a body that is not JSON.
     */
    protected record Answer(int status, String body) {
        public JsonNode json() throws IOException {
            return JSON.readTree(body);
        }
    }

    /**
     * Calls /access/api + path; headers are name, value pairs; unless they name a Content-Type, a
     * body starting with '{' is sent as JSON, any other as a form.
     */
    protected Answer call(String method, String path, String body, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/access/api" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // The default Content-Type is set only when the caller's headers do not already name one,
        // so a test can send a raw token as text/plain.
        if (body != null && !Arrays.asList(headers).contains("Content-Type")) {
            request.header("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        }
        // Headers are read in name, value pairs, so the array must have an even length, or the
        // last name has no value and indexing past the end throws.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body());
    }

    /**
     * Builds "user:password" in UTF-8, Base64-encodes it and returns it as an Authorization name,
     * value pair ready for call.
     */
    protected static String[] basic(String username, String password) {
        return new String[]{"Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8))};
    }

    protected static String[] bearer(String token) {
        return new String[]{"Authorization", "Bearer " + token};
    }

    /**
     * A service-admin token, got by joining as the service.
     */
    protected String serviceAdminToken(String serviceId) throws Exception {
        // The join key is read from the server's home and trimmed of surrounding whitespace such
        // as a trailing newline. If the join answer has no access_token, get returns null and
        // asText throws.
        return call("POST", "/v1/registry/join", joinRequest(Files.readString(HOME.resolve("etc/security/join.key")).trim(), serviceId))
                .json().get("access_token").asText();
    }

    protected static String joinRequest(String hexKey, String serviceId) throws Exception {
        return joinRequest(hexKey, serviceId, Map.of());
    }

    /**
     * A join request with more claims (those of the service's node).
     */
    protected static String joinRequest(String hexKey, String serviceId, Map<String, Object> claims) throws Exception {
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().subject(serviceId);
        claims.forEach(builder::claim);
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), builder.build());
        // The hex key is decoded to raw bytes and used as the HMAC-SHA256 secret; MACSigner
        // rejects a secret shorter than 256 bits.
        jwt.sign(new MACSigner(HexFormat.of().parseHex(hexKey)));
        return jwt.serialize();
    }

    protected void createUser(String username, String password) {
        // An existing user of that name is deleted first, so each test starts with a fresh user
        // and the given password, whatever earlier tests did to it on the shared server.
        usersService.findOptionalUser(username).ifPresent(user -> usersService.deleteAnonymous(username));
        usersService.createAnonymous(UserSpec.builder().username(username).password(password).build(), true);
    }

    /**
     * An access token of the user, made with Basic auth.
     */
    protected String tokenOf(String username, String password, String form) throws IOException, InterruptedException {
        // The form is sent as the body of POST /v1/tokens. Following call's rule, "{}" goes as
        // JSON and a string such as "audience=..." goes as form data. Any status other than 200
        // throws, with the whole Answer in the message.
        Answer answer = call("POST", "/v1/tokens", form, basic(username, password));
        if (answer.status() != 200) {
            throw new IllegalStateException(answer.toString());
        }
        return answer.json().get("access_token").asText();
    }
}
