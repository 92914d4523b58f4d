/*
 * Fetches an OIDC provider's discovery document, then the key set that document points to, using
 * Java's HttpClient. Both fetches go through one GET helper, which picks a proxied or a direct
 * client from the provider's config and accepts only status 200. The helper turns transport, URL
 * and interruption failures into the one unchecked OIDCProviderException, and the public methods
 * do the same for parse failures. Callers must read the discovery first and pass it to getKeySet.
 */
package org.jalrenor.access.server.service.oidc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.ParseException;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.OIDCConfig;
import org.springframework.stereotype.Component;

/**
 * Reads an OIDC provider's discovery document ({@code <issuer>/.well-known/openid-configuration})
 * and its key set (the document's {@code jwks_uri}) over HTTP; through the JVM's default proxy
 * when the provider is set to use it, directly otherwise.
 */
@Slf4j
@Component
public class OIDCProviderClient {

    /**
     * Appended to the issuer URL once one trailing slash has been removed.
     */
    static final String DISCOVERY_PATH = "/.well-known/openid-configuration";
    /**
     * Used as the connect timeout of both clients and as the per-request timeout, so connecting
     * and waiting for a response are each bounded by ten seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * Unknown JSON members are ignored, so a discovery document with many more fields than
     * OIDCDiscovery still parses.
     */
    private final ObjectMapper json = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Both clients are built once and reused; this one never goes through a proxy.
     */
    private final HttpClient direct = HttpClient.newBuilder().connectTimeout(TIMEOUT).proxy(HttpClient.Builder.NO_PROXY).build();
    /**
     * Takes the JVM-wide default ProxySelector as it stands when this bean is created.
     */
    private final HttpClient proxied = HttpClient.newBuilder().connectTimeout(TIMEOUT).proxy(ProxySelector.getDefault()).build();

    /**
     * @throws OIDCProviderException when the document cannot be read
     */
    public OIDCDiscovery getDiscovery(OIDCConfig config) {
        // trimToEmpty turns a null issuer into an empty string, and removeEnd drops one trailing
        // slash, so "issuer/ " becomes "issuer" followed by DISCOVERY_PATH.
        String url = StringUtils.removeEnd(StringUtils.trimToEmpty(config.issuerUrl()), "/") + DISCOVERY_PATH;
        try {
            return json.readValue(get(config, url), OIDCDiscovery.class);
        } catch (IOException e) {
            // Only JSON read errors land here; HTTP failures already arrive from get as
            // OIDCProviderException.
            throw new OIDCProviderException("Invalid discovery document at " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * @throws OIDCProviderException when the key set cannot be read
     */
    public JWKSet getKeySet(OIDCConfig config, OIDCDiscovery discovery) {
        // A blank jwks_uri fails here, with a message naming the provider, before any request is
        // sent.
        if (StringUtils.isBlank(discovery.getJwksUri())) {
            throw new OIDCProviderException("The discovery document of " + config.name() + " names no jwks_uri", null);
        }
        try {
            // JWKSet.parse throws ParseException for text that is not a JSON key set.
            return JWKSet.parse(get(config, discovery.getJwksUri()));
        } catch (ParseException e) {
            throw new OIDCProviderException("Invalid key set at " + discovery.getJwksUri() + ": " + e.getMessage(), e);
        }
    }

    private String get(OIDCConfig config, String url) {
        // The client is chosen on each call, so one bean serves providers both with and without a
        // proxy.
        HttpClient client = config.useDefaultProxy() ? proxied : direct;
        try {
            // URI.create throws IllegalArgumentException for a malformed URL, and the catch below
            // converts it.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).header("Accept", "application/json").GET().build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 is a failure, including other 2xx codes and redirects,
            // which HttpClient does not follow by default.
            if (response.statusCode() != 200) {
                throw new OIDCProviderException("OIDC provider " + config.name() + " answered " + response.statusCode() + " for " + url, null);
            }
            return response.body();
        } catch (IllegalArgumentException | IOException e) {
            log.debug("Could not read {}", url, e);
            throw new OIDCProviderException("Could not read " + url + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new OIDCProviderException("Interrupted while reading " + url, e);
        }
    }

    /**
     * The provider could not be reached, or answered something that is not what was asked for.
     */
    public static class OIDCProviderException extends RuntimeException {
        public OIDCProviderException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
