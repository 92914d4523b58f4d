// Stand-in for a Crowd server (an outside host, not served here): answers, from a small directory
// it holds in memory, the calls of Crowd's REST API (/rest/usermanagement/1) that the access
// server makes (authenticate a user, a user's groups, search groups, validate and end an SSO
// session), plus the creation of an SSO session, which gives a token to log in with.
package org.jalrenor.stubs.crowd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A Crowd server on the loopback address. Every call must carry the application's name and password
 * (Basic authentication); the server's URL is {@code http://127.0.0.1:<port>/crowd}.
 * <p>
 * Start: {@code java -cp target/classes org.jalrenor.stubs.crowd.CrowdServerStandIn [port [application [password]]]}
 * (defaults 8095, {@code access}, {@code access-secret}), with the users {@code alice}/{@code alice-password}
 * (groups {@code crowd-developers}, {@code crowd-readers}) and {@code bob}/{@code bob-password} ({@code crowd-readers}).
 */
public class CrowdServerStandIn {

    private static final String API = "/rest/usermanagement/1";

    private final String applicationName;
    private final String applicationPassword;
    private final Map<String, String> groups = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> memberships = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /**
     * @param port 0 for any free port
     */
    public CrowdServerStandIn(int port, String applicationName, String applicationPassword) throws IOException {
        this.applicationName = applicationName;
        this.applicationPassword = applicationPassword;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        CrowdServerStandIn crowd = new CrowdServerStandIn(port, args.length > 1 ? args[1] : "access", args.length > 2 ? args[2] : "access-secret");
        crowd.addGroup("crowd-developers", "Developers");
        crowd.addGroup("crowd-readers", "Readers");
        crowd.addUser("alice", "alice-password", "crowd-developers", "crowd-readers");
        crowd.addUser("bob", "bob-password", "crowd-readers");
        crowd.start();
        System.out.println("Crowd stand-in at " + crowd.getUrl() + " (application '" + crowd.applicationName + "')");
    }

    public void addGroup(String name, String description) {
        groups.put(name, description);
    }

    public void addUser(String name, String password, String... groupNames) {
        passwords.put(name, password);
        memberships.put(name, Set.of(groupNames));
    }

    /**
     * A new SSO session of the user, as Crowd's login page would open it; its token.
     */
    public String createSession(String username) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, username);
        return token;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/crowd";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            int api = path.indexOf(API);
            if (api < 0) {
                send(exchange, 404, error("NOT_FOUND", "No such resource"));
                return;
            }
            if (!isApplication(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("APPLICATION_ACCESS_DENIED", "Application failed to authenticate"));
                return;
            }
            String resource = path.substring(api + API.length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && resource.equals("/authentication")) {
                authenticate(exchange, query.get("username"), field(body, "value"));
            } else if (method.equals("GET") && (resource.equals("/user/group/nested") || resource.equals("/user/group/direct"))) {
                groupsOfUser(exchange, query.get("username"));
            } else if (method.equals("GET") && resource.equals("/search") && "group".equals(query.get("entity-type"))) {
                // The restriction and start-index parameters are ignored, so the result is always
                // the first max-results group names in sorted order. Real Crowd filters by the
                // restriction and pages from start-index.
                int max = Integer.parseInt(query.getOrDefault("max-results", "1000"));
                send(exchange, 200, groupsJson(groups.keySet().stream().sorted().limit(max).toList()));
            } else if (method.equals("POST") && resource.equals("/session")) {
                createSession(exchange, field(body, "username"), field(body, "password"));
            } else if (resource.startsWith("/session/") && (method.equals("POST") || method.equals("GET"))) {
                String token = URLDecoder.decode(resource.substring("/session/".length()), StandardCharsets.UTF_8);
                String username = sessions.get(token);
                if (username == null) {
                    send(exchange, 404, error("INVALID_SSO_TOKEN", "Token does not validate"));
                } else {
                    send(exchange, 200, sessionJson(token, username));
                }
            } else if (resource.startsWith("/session/") && method.equals("DELETE")) {
                sessions.remove(URLDecoder.decode(resource.substring("/session/".length()), StandardCharsets.UTF_8));
                send(exchange, 204, null);
            } else {
                send(exchange, 404, error("NOT_FOUND", "No such resource"));
            }
        }
    }

    private void authenticate(HttpExchange exchange, String username, String password) throws IOException {
        if (username == null || !passwords.containsKey(username)) {
            send(exchange, 400, error("USER_NOT_FOUND", "User <" + username + "> does not exist"));
        } else if (!passwords.get(username).equals(password)) {
            send(exchange, 400, error("INVALID_USER_AUTHENTICATION", "Failed to authenticate principal, password was invalid"));
        } else {
            send(exchange, 200, userJson(username));
        }
    }

    private void groupsOfUser(HttpExchange exchange, String username) throws IOException {
        if (username == null || !memberships.containsKey(username)) {
            send(exchange, 404, error("USER_NOT_FOUND", "User <" + username + "> does not exist"));
        } else {
            send(exchange, 200, groupsJson(memberships.get(username).stream().sorted().toList()));
        }
    }

    private void createSession(HttpExchange exchange, String username, String password) throws IOException {
        if (username == null || password == null || !password.equals(passwords.get(username))) {
            send(exchange, 400, error("INVALID_USER_AUTHENTICATION", "Failed to authenticate principal"));
        } else {
            String token = createSession(username);
            send(exchange, 201, sessionJson(token, username));
        }
    }

    /**
     * Only the application name and password are checked. Real Crowd also limits each application
     * to its allowed remote addresses.
     */
    private boolean isApplication(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return credentials.equals(applicationName + ":" + applicationPassword);
    }

    private String groupsJson(List<String> names) {
        return "{\"expand\":\"group\",\"groups\":[" + names.stream()
                .map(name -> "{\"name\":" + quote(name) + ",\"description\":" + quote(groups.get(name)) + ",\"active\":true,\"type\":\"GROUP\"}")
                .collect(Collectors.joining(",")) + "]}";
    }

    private static String userJson(String username) {
        // A user here has only a name and an active flag. Real Crowd's user entity also carries
        // the first name, last name, display name and email.
        return "{\"name\":" + quote(username) + ",\"active\":true}";
    }

    private static String sessionJson(String token, String username) {
        return "{\"token\":" + quote(token) + ",\"user\":" + userJson(username) + "}";
    }

    private static String error(String reason, String message) {
        return "{\"reason\":" + quote(reason) + ",\"message\":" + quote(message) + "}";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /**
     * The first string field of that name in a flat JSON body; null when there is none.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                if (next == 'u' && i + 4 < value.length()) {
                    out.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(switch (next) {
                        case 'n' -> '\n';
                        case 't' -> '\t';
                        default -> next;
                    });
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\t' -> out.append("\\t");
                default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }
}
