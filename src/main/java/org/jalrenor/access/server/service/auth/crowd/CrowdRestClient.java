/*
 * Wraps the Crowd user-management REST API. Each public method builds a path from URL-encoded
 * values and hands it, with an optional JSON body, to call. call sends the request with the Basic
 * header built once in the constructor, returns the parsed JSON for a 2xx answer, and throws a
 * CrowdClientException with a Reason for any other status or transport failure. readJson and
 * groups read answers leniently, so a blank or unparsable body becomes an empty object. All fields
 * are final and set once.
 */
package org.jalrenor.access.server.service.auth.crowd;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A client of a Crowd server's REST API ({@code <server URL>/rest/usermanagement/1}), calling as
 * the application of the given name and password (Basic authentication).
 */
public class CrowdRestClient {

    private static final String API = "/rest/usermanagement/1";
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpClient httpClient;
    private final String baseUrl;
    private final String authorization;

    CrowdRestClient(HttpClient httpClient, String serverUrl, String applicationName, String applicationPassword) {
        this.httpClient = httpClient;
        // Trims the URL and drops one trailing slash before the API path is appended, so "host/"
        // does not give "host//rest". A null or blank URL leaves only the relative API path;
        // HttpRequest.newBuilder rejects that, and call reports it as UNREACHABLE.
        this.baseUrl = StringUtils.removeEnd(StringUtils.trimToEmpty(serverUrl), "/") + API;
        // A null name or password counts as empty, so a name with a null password encodes "name:".
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
                (StringUtils.defaultString(applicationName) + ":" + StringUtils.defaultString(applicationPassword)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks a user's password.
     *
     * @throws CrowdClientException with {@link Reason#INVALID_USER_AUTHENTICATION} or
     *                              {@link Reason#USER_NOT_FOUND} when the user may not log in
     */
    public void authenticateUser(String username, String password) {
        // The password travels in the JSON body {"value": ...}, not the URL, and null is sent as
        // "". Any 2xx answer means success and its body is ignored; a refusal arrives as the
        // exception from call.
        call("POST", "/authentication?username=" + encode(username), Map.of("value", StringUtils.defaultString(password)));
    }

    /**
     * The groups the user belongs to, directly or through other groups.
     *
     * @throws CrowdClientException with {@link Reason#USER_NOT_FOUND} for an unknown user
     */
    public List<Group> getGroupsOfUser(String username) {
        // Reads the "groups" array of the answer; an answer without one gives an empty list.
        return groups(call("GET", "/user/group/nested?expand=group&username=" + encode(username), null));
    }

    /**
     * Up to the given number of the server's groups.
     */
    public List<Group> searchGroups(int maxResults) {
        return groups(call("GET", "/search?entity-type=group&expand=group&max-results=" + maxResults, null));
    }

    /**
     * The name of the user of a valid SSO session token.
     *
     * @throws CrowdClientException with {@link Reason#INVALID_SSO_TOKEN} when the token is unknown or expired
     */
    public String validateSsoSession(String token, String remoteAddress) {
        // Map.of rejects null values, so a missing remote address sends an empty validationFactors
        // list instead of a factor with a null value.
        Map<String, Object> factors = Map.of("validationFactors",
                remoteAddress == null ? List.of() : List.of(Map.of("name", "remote_address", "value", remoteAddress)));
        JsonNode session = call("POST", "/session/" + encode(token), factors);
        // A missing or JSON-null user name yields null rather than an exception.
        return session.path("user").path("name").asText(null);
    }

    /**
     * Ends the SSO session of the token; an unknown token is no error.
     */
    public void invalidateSsoSession(String token) {
        call("DELETE", "/session/" + encode(token), null);
    }

    private JsonNode call(String method, String path, Object body) {
        HttpResponse<String> response;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(TIMEOUT)
                    .header("Authorization", authorization)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)))
                    .build();
            // A request that exceeds TIMEOUT fails with HttpTimeoutException, which is an
            // IOException, so it ends in the UNREACHABLE branch below.
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IllegalArgumentException e) {
            throw new CrowdClientException(Reason.UNREACHABLE, "Invalid Crowd server URL: " + e.getMessage());
        } catch (IOException e) {
            // When the exception has no message, its simple class name is used instead.
            throw new CrowdClientException(Reason.UNREACHABLE, "Could not reach the Crowd server: " + Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
        } catch (InterruptedException e) {
            // Catching the exception cleared the interrupt flag; setting it again lets callers
            // further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new CrowdClientException(Reason.UNREACHABLE, "Interrupted while calling the Crowd server");
        }
        // The body is parsed before the status is checked, so an error answer can supply its own
        // reason and message.
        JsonNode json = readJson(response.body());
        int status = response.statusCode();
        if (status >= 200 && status < 300) {
            return json;
        }
        // These statuses concern the application's own credentials, so any reason in the body is
        // ignored.
        if (status == 401 || status == 403) {
            throw new CrowdClientException(Reason.APPLICATION_ACCESS_DENIED, "The Crowd server refused the application name or password");
        }
        // {"reason":"USER_NOT_FOUND"} gives USER_NOT_FOUND, and an absent or unknown reason gives
        // OTHER. Without a message, the text reads "The Crowd server answered 404".
        Reason reason = Reason.of(json.path("reason").asText(null));
        String message = json.path("message").asText("The Crowd server answered " + status);
        throw new CrowdClientException(reason, message);
    }

    private static JsonNode readJson(String body) {
        if (StringUtils.isBlank(body)) {
            return JSON.createObjectNode();
        }
        try {
            return JSON.readTree(body);
        } catch (IOException e) {
            // An unparsable body, such as an HTML error page, still lets the status handling run
            // with defaults.
            return JSON.createObjectNode();
        }
    }

    private static List<Group> groups(JsonNode json) {
        List<Group> groups = new ArrayList<>();
        // A missing "name" reads as "" and a missing "description" as null.
        json.path("groups").forEach(group -> groups.add(new Group(group.path("name").asText(), group.path("description").asText(null))));
        return groups;
    }

    private static String encode(String value) {
        // Null encodes as "", and reserved characters are percent-encoded, so "a/b" becomes
        // "a%2Fb" and a value cannot add path segments.
        return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }

    public record Group(String name, String description) {
    }

    /**
     * The constants cover both the server's "reason" field, matched by exact name, and the
     * client's own outcomes: UNREACHABLE for transport errors, APPLICATION_ACCESS_DENIED for 401
     * or 403, and OTHER for anything unmatched.
     */
    public enum Reason {
        APPLICATION_ACCESS_DENIED,
        INVALID_USER_AUTHENTICATION,
        USER_NOT_FOUND,
        INACTIVE_ACCOUNT,
        EXPIRED_CREDENTIAL,
        INVALID_SSO_TOKEN,
        UNREACHABLE,
        OTHER;

        static Reason of(String name) {
            for (Reason reason : values()) {
                // The match is case-sensitive, and a null name matches nothing.
                if (reason.name().equals(name)) {
                    return reason;
                }
            }
            return OTHER;
        }
    }

    public static class CrowdClientException extends RuntimeException {
        private final Reason reason;

        public CrowdClientException(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }

        public Reason getReason() {
            return reason;
        }
    }
}
