/*
 * Wraps the GitHub REST calls the integration needs: listing the app's installations and their
 * repositories, and opening or reading pull requests. Each public call gets a bearer from appJwt
 * or installationToken and hands it to send, which builds the request, turns any non-2xx answer
 * into a GithubException and parses the body into a Jackson tree. installationToken caches one
 * token per installation id and asks for a new one, signed with the app JWT, when less than a
 * minute remains. appJwt signs with an RSA key that privateKey reads from the file on first use,
 * and throws BadRequestException while the app id or key file is blank.
 */
package org.jalrenor.access.server.service.integration.github;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Calls GitHub's REST API as the GitHub App: app calls with a JWT signed by the app's private key,
 * repository calls with an installation token. Its address, the app id and the key file are
 * settings ({@code access.github.*}).
 */
@Slf4j
@Component
public class GithubClient {

    /**
     * Used both as the connect timeout of the shared client and as the per-request timeout in
     * send.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    /**
     * Sent as per_page, and also the short-page test that ends the loop in getRepositories.
     */
    private static final int PAGE_SIZE = 100;

    private final ObjectMapper json = new ObjectMapper();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    /**
     * Installation id to its token with expiry; concurrent map because calls may come from several
     * threads.
     */
    private final Map<String, InstallationToken> installationTokens = new ConcurrentHashMap<>();
    private final String apiUrl;
    private final String appId;
    private final String privateKeyFile;
    /**
     * Null until privateKey() loads it; volatile so a key written by one thread is seen by the
     * others.
     */
    private volatile PrivateKey privateKey;

    public GithubClient(@Value("${access.github.api-url:https://api.github.com}") String apiUrl,
                        @Value("${access.github.app-id:}") String appId,
                        @Value("${access.github.app-private-key-file:}") String privateKeyFile) {
        this.apiUrl = StringUtils.removeEnd(apiUrl, "/");
        this.appId = appId;
        this.privateKeyFile = privateKeyFile;
    }

    public boolean isConfigured() {
        // True only when both settings are non-null and non-blank; the empty defaults leave the
        // client unconfigured.
        return StringUtils.isNoneBlank(appId, privateKeyFile);
    }

    /**
     * The app's installations: one per organization (or user) that installed it.
     */
    public List<Installation> getInstallations() {
        List<Installation> installations = new ArrayList<>();
        // A single request of at most 100 entries; the answer is a JSON array and is iterated
        // directly, and missing fields read as "".
        for (JsonNode installation : send("GET", "/app/installations?per_page=" + PAGE_SIZE, appJwt(), null)) {
            JsonNode account = installation.path("account");
            installations.add(new Installation(installation.path("id").asText(), account.path("login").asText(),
                    account.path("id").asText()));
        }
        return installations;
    }

    /**
     * Every repository the installation reaches.
     */
    public List<GithubRepository> getRepositories(Installation installation) {
        List<GithubRepository> repositories = new ArrayList<>();
        // Pages are numbered from 1; the loop only ends through the return below or an exception
        // from send.
        for (int page = 1; ; page++) {
            JsonNode answer = send("GET", "/installation/repositories?per_page=" + PAGE_SIZE + "&page=" + page,
                    installationToken(installation.id()), null);
            for (JsonNode repository : answer.path("repositories")) {
                // The owner login falls back to the installation's account, and the default branch
                // to "main" when the field is missing or null.
                repositories.add(GithubRepository.builder()
                        .id(repository.path("id").asText())
                        .name(repository.path("name").asText())
                        .url(repository.path("html_url").asText())
                        .installationId(installation.id())
                        .organization(repository.path("owner").path("login").asText(installation.account()))
                        .defaultBranch(repository.path("default_branch").asText("main"))
                        .build());
            }
            // With total_count 250 the pages hold 100, 100 and 50, and the short third page ends
            // the loop; with 200 the count test stops after page 2 without a third request. A
            // missing total_count reads as 0, so the loop then ends after the first page.
            if (answer.path("repositories").size() < PAGE_SIZE || repositories.size() >= answer.path("total_count").asInt()) {
                return repositories;
            }
        }
    }

    /**
     * Opens a pull request that adds the file on a new branch made from the base branch.
     */
    public GithubPRData openPullRequest(String installationId, String owner, String repository, String baseBranch,
                                        String branch, String filePath, String content, String title, String body) {
        // One token serves all four calls below.
        String token = installationToken(installationId);
        String repoPath = "/repos/" + encode(owner) + "/" + encode(repository);
        // The steps must run in this order: read the base branch's head sha, create the new branch
        // at it, commit the file onto that branch, then open the pull request from it. A failure
        // throws GithubException and leaves the earlier steps done.
        String sha = send("GET", repoPath + "/git/ref/heads/" + encode(baseBranch), token, null).path("object").path("sha").asText();
        send("POST", repoPath + "/git/refs", token, json.createObjectNode().put("ref", "refs/heads/" + branch).put("sha", sha));
        // The contents endpoint takes the file as Base64 of its UTF-8 bytes; the pull request
        // title doubles as the commit message.
        send("PUT", repoPath + "/contents/" + filePath, token, json.createObjectNode()
                .put("message", title)
                .put("branch", branch)
                .put("content", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8))));
        JsonNode pull = send("POST", repoPath + "/pulls", token, json.createObjectNode()
                .put("title", title).put("head", branch).put("base", baseBranch).put("body", body));
        return toPullRequest(owner, repository, pull);
    }

    public GithubPRData getPullRequest(String installationId, String owner, String repository, int number) {
        JsonNode pull = send("GET", "/repos/" + encode(owner) + "/" + encode(repository) + "/pulls/" + number,
                installationToken(installationId), null);
        return toPullRequest(owner, repository, pull);
    }

    private static GithubPRData toPullRequest(String owner, String repository, JsonNode pull) {
        // merged reads as false when the field is absent.
        return new GithubPRData(owner, repository, pull.path("number").asInt(), pull.path("html_url").asText(),
                pull.path("state").asText(), pull.path("merged").asBoolean(false));
    }

    private String installationToken(String installationId) {
        InstallationToken cached = installationTokens.get(installationId);
        // A cached token is reused only if it is valid for more than another 60 seconds: expiring
        // at 10:00:30 and checked at 09:59:45, it is not after 10:00:45, so a new one is fetched.
        if (cached != null && cached.expiresAt().isAfter(Instant.now().plusSeconds(60))) {
            return cached.token();
        }
        // The token request is authenticated with the app JWT and sends no body.
        JsonNode answer = send("POST", "/app/installations/" + encode(installationId) + "/access_tokens", appJwt(), null);
        // Without expires_at the token is assumed to last 10 minutes; Instant.parse needs the
        // ISO-8601 UTC form.
        Instant expiresAt = answer.hasNonNull("expires_at") ? Instant.parse(answer.get("expires_at").asText()) : Instant.now().plusSeconds(600);
        InstallationToken token = new InstallationToken(answer.path("token").asText(), expiresAt);
        // Overwrites any older entry; two threads missing the cache together both fetch, and the
        // later write stays.
        installationTokens.put(installationId, token);
        return token.token();
    }

    /**
     * The app's JWT: issued by the app id, valid for 9 minutes (GitHub allows 10).
     */
    private String appJwt() {
        // Checked before any key is read, so an unconfigured app fails with a client error instead
        // of a file error.
        if (!isConfigured()) {
            throw new BadRequestException("The GitHub App is not configured (access.github.app-id, access.github.app-private-key-file)");
        }
        Instant now = Instant.now();
        // Issue time is backdated 60 seconds and expiry set 540 seconds ahead, so exp minus iat is
        // 600 seconds.
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder()
                .issuer(appId).issueTime(Date.from(now.minusSeconds(60))).expirationTime(Date.from(now.plusSeconds(540))).build());
        try {
            jwt.sign(new RSASSASigner(privateKey()));
        } catch (JOSEException e) {
            throw new IllegalStateException("Could not sign the GitHub App JWT", e);
        }
        return jwt.serialize();
    }

    private PrivateKey privateKey() {
        // A failed load leaves the field null, so the next call tries the file again.
        if (privateKey == null) {
            try {
                String pem = Files.readString(Path.of(privateKeyFile));
                // Removing the armour lines leaves only Base64 text, and the MIME decoder skips
                // the line breaks in it; only PKCS#8 DER is accepted by the spec below.
                byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
                privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
                throw new IllegalStateException("Could not read the GitHub App's private key (PKCS#8 PEM) from " + privateKeyFile, e);
            }
        }
        return privateKey;
    }

    private JsonNode send(String method, String path, String bearer, ObjectNode body) {
        // The bearer is either the app JWT or an installation token; a null body sends an empty
        // one, though Content-Type is always JSON.
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl + path))
                .timeout(TIMEOUT)
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Bearer " + bearer)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        try {
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 200–299 throws, carrying GitHub's response body in the message.
            if (response.statusCode() / 100 != 2) {
                throw new GithubException("GitHub answered " + response.statusCode() + " to " + method + " " + path + ": " + response.body());
            }
            // A blank body, as in a 204, becomes an empty object so callers' path() lookups give
            // missing values instead of failing to parse.
            return StringUtils.isBlank(response.body()) ? json.createObjectNode() : json.readTree(response.body());
        } catch (IOException e) {
            throw new GithubException("Could not call GitHub (" + method + " " + path + "): " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a GithubException.
            Thread.currentThread().interrupt();
            throw new GithubException("Interrupted while calling GitHub");
        }
    }

    private static String encode(String value) {
        // URLEncoder uses form encoding, where a space becomes "+"; path segments need %20, so "my
        // repo" becomes "my%20repo". A "/" becomes %2F.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * An installation of the app: its id, and the login and id of the account (organization) that
     * installed it.
     */
    public record Installation(String id, String account, String accountId) {
    }

    /**
     * Cached installation token and the instant it stops being valid.
     */
    private record InstallationToken(String token, Instant expiresAt) {
    }

    /**
     * GitHub could not be reached, or refused a call; answered 502 with the reason.
     */
    public static class GithubException extends WebApplicationException {
        public GithubException(String message) {
            // WebApplicationException carries the status, so callers get 502 Bad Gateway with the
            // message.
            super(message, Response.Status.BAD_GATEWAY);
        }
    }
}
