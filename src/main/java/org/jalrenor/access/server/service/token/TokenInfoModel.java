package org.jalrenor.access.server.service.token;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.jalrenor.access.server.model.Token;

/**
 * One token in the token endpoint's lists. Times are epoch seconds; expiry is null for a token
 * that does not expire.
 */
@Data
public class TokenInfoModel {
    @JsonProperty("token_id")
    private String tokenId;
    @JsonProperty("issuer")
    private String issuer;
    @JsonProperty("subject")
    private String subject;
    @JsonProperty("expiry")
    private Long expiry;
    @JsonProperty("refreshable")
    private boolean refreshable;
    @JsonProperty("issued_at")
    private long issuedAt;

    public TokenInfoModel(Token token) {
        this.tokenId = token.getId();
        this.issuer = token.getOwner();
        this.subject = token.getSubject();
        this.expiry = token.getExpirationTime() == 0 ? null : TimeUnit.MILLISECONDS.toSeconds(token.getExpirationTime());
        this.refreshable = token.getRefreshToken() != null;
        this.issuedAt = TimeUnit.MILLISECONDS.toSeconds(token.getCreated());
    }
}
