// Stand-in for an OAuth provider (GitHub, Google, an OpenID provider; an outside host, not served
// here): answers the calls of the access server's OAuth login (authorization code grant): the
// authorization page, which sends the user straight back with a code, the token endpoint, which
// exchanges the code for an access token, and the user-info endpoint.
package org.jalrenor.stubs.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An OAuth provider on the loopback address, with one client and a few users. Its URLs, for a
 * provider setting of the access server: {@code /authorize} (auth URL), {@code /token} (token URL)
 * and {@code /user} (api URL, answering {@code login}, {@code email} and {@code name}).
 * <p>
 * The authorization page logs in the user named by its {@code login} parameter (the first user
 * when absent) without asking, and redirects to the redirect URI with a one-time code and the
 * state.
 * <p>
 * Start: {@code java -cp target/classes org.jalrenor.stubs.oauth.OAuthProviderStandIn [port [clientId [clientSecret]]]}
 * (defaults 8096, {@code access}, {@code access-secret}), with the users {@code alice}
 * ({@code alice@example.com}) and {@code bob} ({@code bob@example.com}).
 */
public class OAuthProviderStandIn {

    private record Grant(String user, String redirectUri) {
    }

    private final String clientId;
    private final String clientSecret;
    private final Map<String, String> emails = new LinkedHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /**
     * @param port 0 for any free port
     */
    public OAuthProviderStandIn(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
        OAuthProviderStandIn provider = new OAuthProviderStandIn(port, args.length > 1 ? args[1] : "access",
                args.length > 2 ? args[2] : "access-secret");
        provider.addUser("alice", "alice@example.com");
        provider.addUser("bob", "bob@example.com");
        provider.start();
        System.out.println("OAuth provider stand-in at " + provider.getUrl() + " (client '" + provider.clientId + "'): auth URL "
                + provider.getUrl() + "/authorize, token URL " + provider.getUrl() + "/token, api URL " + provider.getUrl() + "/user");
    }

    public synchronized void addUser(String login, String email) {
        emails.put(login, email);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && "/authorize".equals(path)) {
                authorize(exchange, parse(exchange.getRequestURI().getRawQuery()));
            } else if ("POST".equals(exchange.getRequestMethod()) && "/token".equals(path)) {
                token(exchange, parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if ("GET".equals(exchange.getRequestMethod()) && "/user".equals(path)) {
                user(exchange);
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String login = query.getOrDefault("login", firstUser());
        if (!clientId.equals(query.get("client_id")) || !"code".equals(query.get("response_type")) || query.get("redirect_uri") == null) {
            send(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        if (!hasUser(login)) {
            send(exchange, 403, "{\"error\":\"access_denied\"}");
            return;
        }
        String code = randomValue();
        codes.put(code, new Grant(login, query.get("redirect_uri")));
        String redirectUri = query.get("redirect_uri");
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (query.get("state") == null ? "" : "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        Grant grant = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (!"authorization_code".equals(form.get("grant_type")) || grant == null || !grant.redirectUri().equals(form.get("redirect_uri"))) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String accessToken = randomValue();
        accessTokens.put(accessToken, grant.user());
        send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"bearer\",\"scope\":\"\"}");
    }

    private void user(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String login = authorization == null || !authorization.startsWith("Bearer ") ? null : accessTokens.get(authorization.substring(7));
        if (login == null) {
            send(exchange, 401, "{\"message\":\"Bad credentials\"}");
            return;
        }
        send(exchange, 200, "{\"login\":\"" + login + "\",\"email\":\"" + email(login) + "\",\"name\":\"" + login + "\"}");
    }

    private synchronized String firstUser() {
        return emails.keySet().stream().findFirst().orElse(null);
    }

    private synchronized boolean hasUser(String login) {
        return login != null && emails.containsKey(login);
    }

    private synchronized String email(String login) {
        return emails.get(login);
    }

    private String randomValue() {
        byte[] value = new byte[20];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            values.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
