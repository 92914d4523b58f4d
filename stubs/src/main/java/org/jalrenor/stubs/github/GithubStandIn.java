// Stand-in for GitHub's REST API (an outside host, not served here), as a GitHub App sees it: two
// organizations that installed the app, with a few repositories, installation tokens, branches,
// file commits and pull requests, all in memory. The app's private key is made at start and
// written to a file, as GitHub hands it to the app's owner. Only the JDK is used.
package org.jalrenor.stubs.github;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Answers: {@code GET /app/installations} and {@code POST /app/installations/{id}/access_tokens}
 * (with the app's JWT, RS256, issued by the app id); {@code GET /installation/repositories},
 * {@code GET /repos/{owner}/{repo}/git/ref/heads/{branch}}, {@code POST /repos/{owner}/{repo}/git/refs},
 * {@code PUT /repos/{owner}/{repo}/contents/{path}}, {@code POST /repos/{owner}/{repo}/pulls} and
 * {@code GET /repos/{owner}/{repo}/pulls/{number}} (with an installation token).
 * Installations: 101 of octo-org (account id 5001: api, web, docs) and 102 of demo-org (5002: demo).
 */
public final class GithubStandIn {

    private static final Pattern STRING_MEMBER = Pattern.compile("\"([a-z_]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final KeyPair appKey;
    private final String appId;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Installation> installations = new LinkedHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> refs = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> files = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> pulls = new ConcurrentHashMap<>();

    private record Installation(String id, String account, String accountId, List<String> repositories) {
    }

    private GithubStandIn(int port, String appId, Path keyFile) throws IOException, GeneralSecurityException {
        this.appId = appId;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        appKey = generator.generateKeyPair();
        Files.writeString(keyFile, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(appKey.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        installations.put("101", new Installation("101", "octo-org", "5001", List.of("api", "web", "docs")));
        installations.put("102", new Installation("102", "demo-org", "5002", List.of("demo")));
        installations.values().forEach(installation -> installation.repositories().forEach(repository ->
                refs.put(installation.account() + "/" + repository, new ConcurrentHashMap<>(Map.of("refs/heads/main", randomHex(20))))));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in on the loopback address (port 0 picks a free one) and writes the app's
     * private key (PKCS#8 PEM) to the key file.
     */
    public static GithubStandIn start(int port, String appId, Path keyFile) throws IOException, GeneralSecurityException {
        return new GithubStandIn(port, appId, keyFile);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8067;
        String appId = args.length > 1 ? args[1] : "4242";
        Path keyFile = Path.of(args.length > 2 ? args[2] : "github-app-key.pem").toAbsolutePath();
        GithubStandIn standIn = start(port, appId, keyFile);
        System.out.println("GitHub stand-in: API " + standIn.url() + ", app id " + appId + ", app key " + keyFile);
    }

    /**
     * The API's address: the setting access.github.api-url.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getRawPath().split("/"));
        } catch (RuntimeException e) {
            answer(exchange, 500, message(e.toString()));
        }
    }

    private void route(HttpExchange exchange, String method, String[] path) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7).trim() : "";
        if (path.length >= 3 && "app".equals(path[1]) && "installations".equals(path[2])) {
            if (!isAppJwt(bearer)) {
                answer(exchange, 401, message("A JSON web token could not be decoded"));
            } else if (path.length == 3 && "GET".equals(method)) {
                answer(exchange, 200, installations.values().stream().map(installation -> "{\"id\":" + installation.id()
                        + ",\"account\":{\"login\":\"" + installation.account() + "\",\"id\":" + installation.accountId() + ",\"type\":\"Organization\"}}")
                        .collect(Collectors.joining(",", "[", "]")));
            } else if (path.length == 5 && "access_tokens".equals(path[4]) && "POST".equals(method) && installations.containsKey(path[3])) {
                String token = "ghs_" + randomHex(18);
                tokens.put(token, path[3]);
                answer(exchange, 201, "{\"token\":\"" + token + "\",\"expires_at\":\"" + Instant.now().plusSeconds(3600) + "\"}");
            } else {
                answer(exchange, 404, message("Not Found"));
            }
            return;
        }
        Installation installation = installations.get(tokens.getOrDefault(bearer, ""));
        if (installation == null) {
            answer(exchange, 401, message("Bad credentials"));
            return;
        }
        if (path.length == 3 && "installation".equals(path[1]) && "repositories".equals(path[2]) && "GET".equals(method)) {
            answer(exchange, 200, "{\"total_count\":" + installation.repositories().size() + ",\"repositories\":"
                    + installation.repositories().stream().map(repository -> repositoryJson(installation, repository))
                    .collect(Collectors.joining(",", "[", "]")) + "}");
            return;
        }
        if (path.length < 5 || !"repos".equals(path[1]) || !installation.account().equals(path[2])
                || !installation.repositories().contains(path[3])) {
            answer(exchange, 404, message("Not Found"));
            return;
        }
        repository(exchange, method, installation.account() + "/" + path[3], path);
    }

    private void repository(HttpExchange exchange, String method, String fullName, String[] path) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> members = members(body);
        Map<String, String> repoRefs = refs.get(fullName);
        String tail = String.join("/", Arrays.copyOfRange(path, 4, path.length));
        if ("GET".equals(method) && tail.startsWith("git/ref/heads/")) {
            String ref = "refs/heads/" + decode(tail.substring("git/ref/heads/".length()));
            String sha = repoRefs.get(ref);
            answer(exchange, sha == null ? 404 : 200, sha == null ? message("Not Found") : refJson(ref, sha));
        } else if ("POST".equals(method) && "git/refs".equals(tail)) {
            String ref = members.get("ref");
            if (ref == null || members.get("sha") == null || repoRefs.containsKey(ref)) {
                answer(exchange, 422, message("Reference already exists or is invalid"));
                return;
            }
            repoRefs.put(ref, members.get("sha"));
            answer(exchange, 201, refJson(ref, members.get("sha")));
        } else if ("PUT".equals(method) && tail.startsWith("contents/")) {
            String branch = members.get("branch");
            if (branch == null || !repoRefs.containsKey("refs/heads/" + branch) || members.get("content") == null) {
                answer(exchange, 422, message("Invalid request"));
                return;
            }
            String filePath = decode(tail.substring("contents/".length()));
            files.computeIfAbsent(fullName + "@" + branch, key -> new ConcurrentHashMap<>())
                    .put(filePath, new String(Base64.getDecoder().decode(members.get("content")), StandardCharsets.UTF_8));
            repoRefs.put("refs/heads/" + branch, randomHex(20));
            answer(exchange, 201, "{\"content\":{\"path\":\"" + filePath + "\"}}");
        } else if ("POST".equals(method) && "pulls".equals(tail)) {
            if (!repoRefs.containsKey("refs/heads/" + members.get("head")) || !repoRefs.containsKey("refs/heads/" + members.get("base"))) {
                answer(exchange, 422, message("Validation Failed"));
                return;
            }
            List<Map<String, String>> repoPulls = pulls.computeIfAbsent(fullName, key -> new ArrayList<>());
            Map<String, String> pull;
            synchronized (repoPulls) {
                pull = new LinkedHashMap<>(members);
                pull.put("number", String.valueOf(repoPulls.size() + 1));
                repoPulls.add(pull);
            }
            answer(exchange, 201, pullJson(fullName, pull));
        } else if ("GET".equals(method) && tail.matches("pulls/\\d+")) {
            int number = Integer.parseInt(tail.substring("pulls/".length()));
            List<Map<String, String>> repoPulls = pulls.getOrDefault(fullName, List.of());
            answer(exchange, number >= 1 && number <= repoPulls.size() ? 200 : 404,
                    number >= 1 && number <= repoPulls.size() ? pullJson(fullName, repoPulls.get(number - 1)) : message("Not Found"));
        } else {
            answer(exchange, 404, message("Not Found"));
        }
    }

    /**
     * Whether the token is a JWT signed (RS256) with the app's key, issued by the app id and unexpired.
     */
    private boolean isAppJwt(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(appKey.getPublic());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return false;
            }
            String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Matcher exp = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)").matcher(claims);
            return appId.equals(members(claims).get("iss")) && exp.find() && Long.parseLong(exp.group(1)) > Instant.now().getEpochSecond();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private String repositoryJson(Installation installation, String repository) {
        return "{\"id\":" + (9000 + installation.repositories().indexOf(repository) + 10 * Integer.parseInt(installation.id()))
                + ",\"name\":\"" + repository + "\",\"full_name\":\"" + installation.account() + "/" + repository
                + "\",\"html_url\":\"https://github.example/" + installation.account() + "/" + repository
                + "\",\"default_branch\":\"main\",\"owner\":{\"login\":\"" + installation.account() + "\"}}";
    }

    private static String refJson(String ref, String sha) {
        return "{\"ref\":\"" + ref + "\",\"object\":{\"type\":\"commit\",\"sha\":\"" + sha + "\"}}";
    }

    private static String pullJson(String fullName, Map<String, String> pull) {
        return "{\"number\":" + pull.get("number") + ",\"html_url\":\"https://github.example/" + fullName + "/pull/" + pull.get("number")
                + "\",\"state\":\"open\",\"merged\":false,\"title\":\"" + pull.getOrDefault("title", "") + "\"}";
    }

    private static Map<String, String> members(String json) {
        Map<String, String> members = new LinkedHashMap<>();
        Matcher matcher = STRING_MEMBER.matcher(json);
        while (matcher.find()) {
            members.putIfAbsent(matcher.group(1), matcher.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return members;
    }

    private static String message(String text) {
        return "{\"message\":\"" + text.replace("\"", "'") + "\"}";
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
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
