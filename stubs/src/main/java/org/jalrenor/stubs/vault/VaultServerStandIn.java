// Stand-in for a HashiCorp Vault server (an outside host, not served here): answers the calls of
// Vault's HTTP API that the access server's connection test makes (an AppRole login, and the
// look-up of the token in use), for the tokens and AppRoles it holds in memory.
package org.jalrenor.stubs.vault;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Vault server on the loopback address, at {@code http://127.0.0.1:<port>}:
 * {@code POST /v1/auth/approle/login} with {@code {"role_id":..,"secret_id":..}} gives a new token,
 * {@code GET /v1/auth/token/lookup-self} with the header {@code X-Vault-Token} describes a known
 * token; anything else is refused as Vault refuses it (403 "permission denied").
 * <p>
 * Start: {@code java -cp target/classes org.jalrenor.stubs.vault.VaultServerStandIn [port]} (default 8200),
 * with the token {@code stand-in-root-token} and the AppRole {@code access-role} / {@code access-secret-id}.
 */
public class VaultServerStandIn {

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> appRoles = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * @param port 0 for any free port
     */
    public VaultServerStandIn(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        VaultServerStandIn vault = new VaultServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8200);
        vault.addToken("stand-in-root-token", "root");
        vault.addAppRole("access-role", "access-secret-id");
        vault.start();
        System.out.println("Vault stand-in at " + vault.getUrl() + " (token stand-in-root-token, AppRole access-role)");
    }

    public void addToken(String token, String displayName) {
        tokens.put(token, displayName);
    }

    public void addAppRole(String roleId, String secretId) {
        appRoles.put(roleId, secretId);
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
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && path.equals("/v1/auth/approle/login")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String roleId = field(body, "role_id");
                String secretId = field(body, "secret_id");
                if (roleId == null || secretId == null || !secretId.equals(appRoles.get(roleId))) {
                    send(exchange, 400, "{\"errors\":[\"invalid role or secret ID\"]}");
                    return;
                }
                String token = "hvs." + UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, "approle");
                send(exchange, 200, "{\"auth\":{\"client_token\":\"" + token + "\",\"policies\":[\"default\"],\"lease_duration\":3600,"
                        + "\"renewable\":true,\"metadata\":{\"role_name\":\"" + roleId + "\"}}}");
            } else if (method.equals("GET") && path.equals("/v1/auth/token/lookup-self")) {
                String token = exchange.getRequestHeaders().getFirst("X-Vault-Token");
                String displayName = token == null ? null : tokens.get(token);
                if (displayName == null) {
                    send(exchange, 403, "{\"errors\":[\"permission denied\"]}");
                    return;
                }
                send(exchange, 200, "{\"data\":{\"display_name\":\"" + displayName + "\",\"policies\":[\"default\"],\"ttl\":3600}}");
            } else {
                send(exchange, 404, "{\"errors\":[]}");
            }
        }
    }

    /**
     * A string field of a flat JSON object, or null.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
