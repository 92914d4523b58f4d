// Stand-in for an OpenID Connect provider (an outside host, not served here): serves a discovery
// document and a key set (JWKS) of a key made at start, and mints ID tokens signed with that key
// (RS256) for the claims it is given. Only the JDK is used.
package org.jalrenor.stubs.oidc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * {@code GET /.well-known/openid-configuration}, {@code GET /jwks}, and {@code POST /token} with a
 * JSON object of claims (for example {@code {"sub":"ci","aud":"access","repository":"octo-org/api"}}),
 * answered {@code {"id_token":"..."}}; iss, iat and exp (5 minutes, or {@code ?expires_in=} seconds)
 * are added unless given.
 */
public final class OidcProviderStandIn {

    private final HttpServer server;
    private final KeyPair keys;
    private final String keyId = UUID.randomUUID().toString();
    private final String issuer;

    private OidcProviderStandIn(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        issuer = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/.well-known/openid-configuration", exchange -> answer(exchange, 200, discovery()));
        server.createContext("/jwks", exchange -> answer(exchange, 200, jwks()));
        server.createContext("/token", this::token);
        server.start();
    }

    /**
     * Starts the provider on the loopback address; port 0 picks a free one.
     */
    public static OidcProviderStandIn start(int port) throws IOException, GeneralSecurityException {
        return new OidcProviderStandIn(port);
    }

    public static void main(String[] args) throws Exception {
        OidcProviderStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8066);
        System.out.println("OIDC provider stand-in: issuer " + standIn.issuer());
    }

    /**
     * The issuer URL: the provider setting's issuer_url.
     */
    public String issuer() {
        return issuer;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * An ID token with the claims of the JSON object, plus iss, iat and exp unless they are in it.
     */
    public String mint(String claimsJson, long expiresInSeconds) {
        String claims = claimsJson.trim();
        if (!claims.startsWith("{") || !claims.endsWith("}")) {
            throw new IllegalArgumentException("The claims must be a JSON object");
        }
        long now = Instant.now().getEpochSecond();
        List<String> members = new ArrayList<>();
        addUnlessPresent(members, claims, "iss", "\"" + issuer + "\"");
        addUnlessPresent(members, claims, "iat", String.valueOf(now));
        addUnlessPresent(members, claims, "exp", String.valueOf(now + expiresInSeconds));
        String given = claims.substring(1, claims.length() - 1).trim();
        if (!given.isEmpty()) {
            members.add(given);
        }
        String payload = "{" + String.join(",", members) + "}";
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + keyId + "\"}";
        String signingInput = base64Url(header.getBytes(StandardCharsets.UTF_8)) + "." + base64Url(payload.getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + base64Url(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addUnlessPresent(List<String> members, String claims, String name, String value) {
        if (!claims.contains("\"" + name + "\"")) {
            members.add("\"" + name + "\":" + value);
        }
    }

    /**
     * Unlike a real OpenID Connect token endpoint, which takes a form-encoded grant request and
     * authenticates the client, this one signs whatever JSON claims are posted, with no client or
     * user check; the lifetime changes only when expires_in is the first query parameter.
     */
    private void token(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String claims = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        long expiresIn = 300;
        String query = exchange.getRequestURI().getQuery();
        if (query != null && query.startsWith("expires_in=")) {
            expiresIn = Long.parseLong(query.substring("expires_in=".length()));
        }
        try {
            answer(exchange, 200, "{\"id_token\":\"" + mint(claims.isBlank() ? "{}" : claims, expiresIn) + "\"}");
        } catch (IllegalArgumentException e) {
            answer(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    private String discovery() {
        // The document lacks authorization_endpoint, which OpenID Connect Discovery requires of a
        // provider; only the key set and a token endpoint of this stub's own kind are offered, so
        // a client that needs the browser login flow finds nothing to use.
        return "{\"issuer\":\"" + issuer + "\",\"jwks_uri\":\"" + issuer + "/jwks\",\"token_endpoint\":\"" + issuer + "/token\","
                + "\"response_types_supported\":[\"id_token\"],\"subject_types_supported\":[\"public\"],"
                + "\"id_token_signing_alg_values_supported\":[\"RS256\"],"
                + "\"claims_supported\":[\"sub\",\"aud\",\"iss\",\"exp\",\"iat\",\"repository\",\"repository_owner\",\"ref\",\"groups\",\"email\"]}";
    }

    private String jwks() {
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        return "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"" + keyId + "\",\"n\":\""
                + base64Url(unsigned(key.getModulus())) + "\",\"e\":\"" + base64Url(unsigned(key.getPublicExponent())) + "\"}]}";
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
