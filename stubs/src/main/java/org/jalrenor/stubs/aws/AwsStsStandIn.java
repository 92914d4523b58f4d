// Stand-in for AWS STS (an outside host, not reachable here): answers the one call the access
// server makes, GetCallerIdentity presigned in the query (AWS Signature Version 4), for the
// identities (access key, secret key, caller ARN) it holds in memory. It can also presign such a
// request for a hand trial.
package org.jalrenor.stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AWS STS on the loopback address, at {@code http://127.0.0.1:<port>}. It answers
 * {@code GET /?Action=GetCallerIdentity&Version=2011-06-15&X-Amz-...} when the query is signed
 * (Signature Version 4, service {@code sts}, any region) with the secret key of a known access key
 * and has not expired; the payload hash may be that of the empty body or {@code UNSIGNED-PAYLOAD},
 * as AWS's own clients presign either way. The answer names the identity's caller ARN.
 * <p>
 * Start: {@code java -cp target/classes org.jalrenor.stubs.aws.AwsStsStandIn [port]} (default 8098), with
 * the access key {@code AKIASTANDIN000000001}, secret key {@code stand-in-secret-key}, caller
 * {@code arn:aws:sts::123456789012:assumed-role/access-reader/session-1}.
 * <p>
 * Presign for a hand trial: {@code java -cp target/classes org.jalrenor.stubs.aws.AwsStsStandIn presign
 * <sts url> [access key secret key]} prints a GetCallerIdentity URL valid for 15 minutes.
 */
public class AwsStsStandIn {

    public static final String DEFAULT_ACCESS_KEY = "AKIASTANDIN000000001";
    public static final String DEFAULT_SECRET_KEY = "stand-in-secret-key";
    public static final String DEFAULT_CALLER = "arn:aws:sts::123456789012:assumed-role/access-reader/session-1";

    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String EMPTY_PAYLOAD = sha256Hex("");
    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(5);

    private record Identity(String secretKey, String callerArn) {
    }

    private final Map<String, Identity> identities = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * @param port 0 for any free port
     */
    public AwsStsStandIn(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0 && args[0].equals("presign")) {
            String url = args.length > 1 ? args[1] : "http://127.0.0.1:8098";
            System.out.println(presign(url, args.length > 3 ? args[2] : DEFAULT_ACCESS_KEY, args.length > 3 ? args[3] : DEFAULT_SECRET_KEY,
                    Instant.now(), 900));
            return;
        }
        AwsStsStandIn sts = new AwsStsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8098);
        sts.addIdentity(DEFAULT_ACCESS_KEY, DEFAULT_SECRET_KEY, DEFAULT_CALLER);
        sts.start();
        System.out.println("AWS STS stand-in at " + sts.getUrl() + " (access key " + DEFAULT_ACCESS_KEY + ", caller " + DEFAULT_CALLER + ")");
    }

    public void addIdentity(String accessKey, String secretKey, String callerArn) {
        identities.put(accessKey, new Identity(secretKey, callerArn));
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

    /**
     * A GET URL of the STS at the URL, for GetCallerIdentity, presigned with the keys (region
     * us-east-1, the empty payload's hash).
     */
    public static String presign(String stsUrl, String accessKey, String secretKey, Instant now, long expiresSeconds) {
        URI sts = URI.create(stsUrl);
        String host = sts.getPort() < 0 ? sts.getHost() : sts.getHost() + ":" + sts.getPort();
        String date = AMZ_DATE.format(now);
        String scope = date.substring(0, 8) + "/us-east-1/sts/aws4_request";
        Map<String, String> parameters = new TreeMap<>(Map.of(
                "Action", "GetCallerIdentity",
                "Version", "2011-06-15",
                "X-Amz-Algorithm", ALGORITHM,
                "X-Amz-Credential", accessKey + "/" + scope,
                "X-Amz-Date", date,
                "X-Amz-Expires", Long.toString(expiresSeconds),
                "X-Amz-SignedHeaders", "host"));
        String query = canonicalQuery(parameters);
        String signature = signature(secretKey, date, scope, "GET\n/\n" + query + "\nhost:" + host + "\n\nhost\n" + EMPTY_PAYLOAD);
        return sts.getScheme() + "://" + host + "/?" + query + "&X-Amz-Signature=" + signature;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> parameters = query(exchange.getRequestURI().getRawQuery());
            if (!"GetCallerIdentity".equals(parameters.get("Action"))) {
                send(exchange, 400, error("InvalidAction", "Only GetCallerIdentity is served here"));
                return;
            }
            String refusal = refusal(exchange, parameters);
            if (refusal != null) {
                // Every refusal here gets status 403 and code SignatureDoesNotMatch, unlike real
                // STS, which uses other codes for some of these cases, such as
                // InvalidClientTokenId for an access key it does not know.
                send(exchange, 403, error("SignatureDoesNotMatch", refusal));
                return;
            }
            Identity identity = identities.get(parameters.get("X-Amz-Credential").split("/")[0]);
            String account = identity.callerArn().split(":")[4];
            // The UserId prefix is a fixed value, unlike real STS, which puts the role's own
            // unique id before the session name. The account is taken as the fifth colon-separated
            // field of the caller ARN held for the access key.
            send(exchange, 200, "<GetCallerIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                    + "<GetCallerIdentityResult><Arn>" + identity.callerArn() + "</Arn><UserId>AROASTANDIN:"
                    + identity.callerArn().substring(identity.callerArn().lastIndexOf('/') + 1) + "</UserId><Account>" + account
                    + "</Account></GetCallerIdentityResult><ResponseMetadata><RequestId>" + UUID.randomUUID()
                    + "</RequestId></ResponseMetadata></GetCallerIdentityResponse>");
        }
    }

    /**
     * Why the presigned request is refused, or null.
     */
    private String refusal(HttpExchange exchange, Map<String, String> parameters) throws IOException {
        String credential = parameters.get("X-Amz-Credential");
        String date = parameters.get("X-Amz-Date");
        String signedHeaders = parameters.get("X-Amz-SignedHeaders");
        String signature = parameters.get("X-Amz-Signature");
        if (!ALGORITHM.equals(parameters.get("X-Amz-Algorithm")) || credential == null || date == null || signedHeaders == null
                || signature == null || parameters.get("X-Amz-Expires") == null) {
            return "The request is not presigned with " + ALGORITHM;
        }
        String[] scope = credential.split("/", 2);
        Identity identity = identities.get(scope[0]);
        if (identity == null || scope.length < 2 || !scope[1].endsWith("/sts/aws4_request")) {
            return "The security token included in the request is invalid";
        }
        Instant signedAt;
        long expires;
        try {
            signedAt = Instant.from(AMZ_DATE.parse(date));
            expires = Long.parseLong(parameters.get("X-Amz-Expires"));
        } catch (DateTimeParseException | NumberFormatException e) {
            return "Bad X-Amz-Date or X-Amz-Expires";
        }
        Instant now = Instant.now();
        if (signedAt.isAfter(now.plus(CLOCK_SKEW)) || signedAt.plusSeconds(expires).isBefore(now)) {
            return "Signature expired";
        }
        // Any other query parameter, X-Amz-Security-Token among them, only goes into the canonical
        // query and is never checked. Real STS does validate the session token of temporary
        // credentials.
        Map<String, String> signed = new TreeMap<>(parameters);
        signed.remove("X-Amz-Signature");
        StringBuilder headers = new StringBuilder();
        for (String header : signedHeaders.split(";")) {
            String value = exchange.getRequestHeaders().getFirst(header);
            headers.append(header).append(':').append(value == null ? "" : value.trim().replaceAll("\\s+", " ")).append('\n');
        }
        String payload = sha256Hex(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String canonical = exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getRawPath() + "\n" + canonicalQuery(signed) + "\n"
                + headers + "\n" + signedHeaders + "\n";
        for (String payloadHash : new String[]{payload, "UNSIGNED-PAYLOAD"}) {
            if (signature(identity.secretKey(), date, scope[1], canonical + payloadHash).equals(signature)) {
                return null;
            }
        }
        return "The request signature we calculated does not match the signature you provided";
    }

    private static String signature(String secretKey, String date, String scope, String canonicalRequest) {
        String[] parts = scope.split("/");
        String stringToSign = ALGORITHM + "\n" + date + "\n" + scope + "\n" + sha256Hex(canonicalRequest);
        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), parts[0]);
        key = hmac(key, parts[1]);
        key = hmac(key, parts[2]);
        key = hmac(key, "aws4_request");
        return HexFormat.of().formatHex(hmac(key, stringToSign));
    }

    private static String canonicalQuery(Map<String, String> parameters) {
        return parameters.entrySet().stream()
                .map(entry -> Map.entry(encode(entry.getKey()), encode(entry.getValue())))
                .sorted(Map.Entry.<String, String>comparingByKey().thenComparing(Map.Entry.comparingByValue()))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
    }

    /**
     * RFC 3986 encoding, as Signature Version 4 wants it.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> parameters = new TreeMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int separator = pair.indexOf('=');
                String name = URLDecoder.decode(separator < 0 ? pair : pair.substring(0, separator), StandardCharsets.UTF_8);
                parameters.put(name, separator < 0 ? "" : URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Hex(String data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String code, String message) {
        return "<ErrorResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><Error><Type>Sender</Type><Code>" + code
                + "</Code><Message>" + message + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
