/*
 * Flattens a server-side Token into a JSON view with fixed property names. Millisecond timestamps
 * become epoch seconds, and a stored value of zero is treated as "not set". A missing payload
 * yields empty strings for audience and scope. The payload extension is filled in only when the
 * caller asks for it.
 */
package org.jalrenor.access.server.rest.resource.tokens;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;

import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.jalrenor.access.server.model.Token;

@Data
public class TokenDetailsModel {
    @JsonProperty("token_id")
    private String tokenId;
    @JsonProperty("subject")
    private String subject;
    @JsonProperty("expiry")
    private Long expirationTime;
    @JsonProperty("issued_at")
    private long issuedAt;
    @JsonProperty("issuer")
    private String issuer;
    @JsonProperty("audience")
    private String audience;
    @JsonProperty("description")
    private String description;
    @JsonProperty("refreshable")
    private boolean refreshable;
    @JsonProperty("scope")
    private String scope;
    @JsonProperty("project_key")
    private String projectKey;
    @JsonProperty("last_used")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long lastUsed;
    @JsonProperty("extension")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String extension;

    public TokenDetailsModel(@Nonnull Token token, boolean includeExtension) {
        this.tokenId = token.getId();
        this.subject = token.getSubject();
        // A zero expiry means the token does not expire and is mapped to null. Because this field
        // has no NON_NULL rule, "expiry" is still written, with a null value.
        this.expirationTime = toEpochInSecs(token.getExpirationTime() == 0 ? null : token.getExpirationTime());
        this.issuedAt = toEpochInSecs(token.getCreated());
        this.issuer = token.getOwner();
        // With no payload, audience is an empty string rather than null, so the property always
        // carries a string.
        this.audience = token.getPayload() != null ? token.getPayload().getAudience() : "";
        // Refreshable only reflects whether a refresh token exists, not whether it is still valid.
        this.refreshable = token.getRefreshToken() != null;
        this.description = token.getDescription();
        this.scope = token.getPayload() != null ? token.getPayload().getScope() : "";
        this.projectKey = token.getProjectKey();
        // A zero last-used time becomes null, and NON_NULL then drops "last_used" from the JSON.
        this.lastUsed = token.getLastUsed() == 0 ? null : toEpochInSecs(token.getLastUsed());
        // When includeExtension is false, extension stays null and is omitted from the output.
        if (includeExtension) {
            this.extension = token.getPayload() != null ? token.getPayload().getExtension() : null;
        }
    }

    /**
     * The conversion truncates, so 1999 ms becomes 1 s. A null input passes through as null.
     */
    private static Long toEpochInSecs(Long epochInMillis) {
        return epochInMillis == null ? null : TimeUnit.MILLISECONDS.toSeconds(epochInMillis);
    }
}
