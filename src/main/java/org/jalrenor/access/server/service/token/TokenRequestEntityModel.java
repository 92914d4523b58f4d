/*
 * Binds a token request's fields, sent as form parameters or as JSON under the same snake_case
 * names, and turns them into a TokenSpec. getGrantType parses the raw grant_type on every call, so
 * an unsupported value fails only when it is read. toTokenSpec carries over scope, username,
 * expires_in, extension, refreshable and audience, checks expires_in and splits audience. Callers
 * read the other fields, such as refresh_token, description, project_key and
 * impersonated_tenant_id, from the getters.
 */
package org.jalrenor.access.server.service.token;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import jakarta.ws.rs.FormParam;

import org.jalrenor.access.server.rest.exception.TokenRequestException;
import org.jalrenor.access.server.rest.exception.TokenResponseErrorCode;
import org.jalrenor.access.server.rest.provider.FromFormUrlEncoded;
import org.jalrenor.access.util.TokenScopeUtils;

@FromFormUrlEncoded
public class TokenRequestEntityModel {

    @FormParam("grant_type")
    @JsonProperty("grant_type")
    private String grantTypeString;

    @FormParam("refresh_token")
    @JsonProperty("refresh_token")
    private String refreshToken;

    @FormParam("scope")
    @JsonProperty("scope")
    private String scope;

    @FormParam("username")
    @JsonProperty("username")
    private String username;

    /**
     * Boxed, so a missing expires_in stays null and toTokenSpec passes it on as null.
     */
    @FormParam("expires_in")
    @JsonProperty("expires_in")
    private Long expiresIn;

    @FormParam("extension")
    @JsonProperty("extension")
    private String extension;

    /**
     * Starts as true, so unless binding sets it, the spec asks for a refreshable token.
     */
    @FormParam("refreshable")
    @JsonProperty("refreshable")
    private boolean refreshable = true;

    @FormParam("audience")
    @JsonProperty("audience")
    private String audience;

    @FormParam("description")
    @JsonProperty("description")
    private String description;

    @FormParam("include_reference_token")
    @JsonProperty("include_reference_token")
    private boolean includeReferenceToken;

    /**
     * Boxed, so a missing value stays null and is kept apart from an explicit false.
     */
    @FormParam("force_revocable")
    @JsonProperty("force_revocable")
    private Boolean forceRevocable;

    @FormParam("project_key")
    @JsonProperty("project_key")
    private String projectKey;

    @FormParam("impersonated_tenant_id")
    @JsonProperty("impersonated_tenant_id")
    private String impersonatedTenantId;

    public String getGrantTypeString() {
        return grantTypeString;
    }

    /**
     * Never null: a blank or missing grant_type gives ClientCredentials, and an unknown one throws
     * UnsupportedGrantTypeException. JsonIgnore keeps this derived value out of JSON, so only
     * grant_type carries the raw string.
     */
    @Nonnull
    @JsonIgnore
    public GrantType getGrantType() {
        return GrantType.fromSignature(grantTypeString);
    }

    public void setGrantTypeString(String grantTypeString) {
        this.grantTypeString = grantTypeString;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isRefreshable() {
        return refreshable;
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    public String getAudience() {
        return audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isIncludeReferenceToken() {
        return includeReferenceToken;
    }

    public void setIncludeReferenceToken(boolean includeReferenceToken) {
        this.includeReferenceToken = includeReferenceToken;
    }

    public Boolean getForceRevocable() {
        return forceRevocable;
    }

    public void setForceRevocable(Boolean forceRevocable) {
        this.forceRevocable = forceRevocable;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getImpersonatedTenantId() {
        return impersonatedTenantId;
    }

    public void setImpersonatedTenantId(String impersonatedTenantId) {
        this.impersonatedTenantId = impersonatedTenantId;
    }

    /**
     * Scope goes through TokenScopeUtils.scopeToList, and audience is split on spaces, so "a b"
     * gives [a, b] while a null audience stays null. A negative expires_in throws in
     * requireValidExpiresIn, so no spec is returned.
     */
    public TokenSpec toTokenSpec() {
        return TokenSpec.create()
                    .scope(TokenScopeUtils.scopeToList(getScope()))
                    .subject(getUsername())
                    .expiresIn(requireValidExpiresIn(getExpiresIn()))
                    .extension(getExtension())
                    .refreshable(isRefreshable())
                    .audience(splitToList(getAudience(), " "));
    }

    /**
     * String.split takes a regular expression and drops trailing empty strings, so two spaces in a
     * row, as in "a  b", leave an empty element between them. The list is fixed-size.
     */
    private List<String> splitToList(String value, String delimiter) {
        return value == null ? null : Arrays.asList(value.split(delimiter));
    }

    /**
     * Null and any value of 0 or more come back unchanged; only a negative value, such as -5,
     * throws TokenRequestException with InvalidRequest.
     */
    private Long requireValidExpiresIn(Long expiresIn) {
        if (expiresIn == null) {
            return null;
        }
        if (expiresIn < 0) {
            throw new TokenRequestException(TokenResponseErrorCode.InvalidRequest, "Invalid expires_in value: " + expiresIn);
        }
        return expiresIn;
    }
}
