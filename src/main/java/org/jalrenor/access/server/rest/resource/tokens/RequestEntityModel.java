/*
 * Binds a token creation request from either a form-encoded or a JSON body. Each field carries
 * both a form name and a JSON name, and the two names match. Callers read the values through
 * accessors, and the grant type is parsed on demand from its raw string. toTokenRequestEntityModel
 * copies every field into the service-layer TokenRequestEntityModel.
 */
package org.jalrenor.access.server.rest.resource.tokens;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.FormParam;

import org.jalrenor.access.server.rest.provider.FromFormUrlEncoded;
import org.jalrenor.access.server.service.token.GrantType;
import org.jalrenor.access.server.service.token.TokenRequestEntityModel;

/**
 * Token create request model that maps the input form or JSON body
 */
@FromFormUrlEncoded
public class RequestEntityModel {

    /**
     * The grant type is stored as the raw request string and is converted only when getGrantType
     * is called.
     */
    @FormParam("grant_type")             @JsonProperty("grant_type") private String grantTypeString;
    @FormParam("refresh_token")          @JsonProperty("refresh_token") private String refreshToken;
    @FormParam("scope")                  @JsonProperty("scope") private String scope;
    @FormParam("username")               @JsonProperty("username") private String username;
    /**
     * A boxed Long, so an absent expires_in stays null and stays distinguishable from 0.
     */
    @FormParam("expires_in")             @JsonProperty("expires_in") private Long expiresIn;
    /**
     * A primitive that keeps its false default when the request leaves the parameter out.
     */
    @FormParam("refreshable")            @JsonProperty("refreshable") private boolean refreshable = false;
    @FormParam("audience")               @JsonProperty("audience") private String audience;
    @FormParam("description")            @JsonProperty("description") private String description;
    @FormParam("include_reference_token")@JsonProperty("include_reference_token") private boolean includeReferenceToken = false;
    /**
     * A boxed Boolean, so an absent value stays null and is passed on as null, separate from an
     * explicit false; no accessor exists, so only binding and the converter touch it.
     */
    @FormParam("force_revocable")        @JsonProperty("force_revocable") private Boolean forceRevocable;
    @FormParam("project_key")            @JsonProperty("project_key") private String projectKey;
    @FormParam("impersonated_tenant_id") @JsonProperty("impersonated_tenant_id") private String impersonatedTenantId;

    public String getGrantTypeString() {
        return grantTypeString;
    }

    /**
     * Each call parses grantTypeString again through GrantType.fromSignature; JsonIgnore keeps
     * this derived value out of JSON binding, so only grant_type is bound.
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public boolean isRefreshable() {
        return refreshable;
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }
    public void setIncludeReferenceToken(boolean includeReferenceToken) {
        this.includeReferenceToken = includeReferenceToken;
    }

    /**
     * Named with a get prefix even though it returns a boolean, unlike isRefreshable; binding
     * relies on the field annotations rather than on this name.
     */
    public boolean getIncludeReferenceToken() {
        return includeReferenceToken;
    }

    public String getAudience() {
        return audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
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
     * Builds a new service model on each call and copies all twelve values one to one, including
     * the raw grant type string rather than the parsed GrantType.
     */
    public TokenRequestEntityModel toTokenRequestEntityModel(){
        TokenRequestEntityModel tokenRequestModel = new TokenRequestEntityModel();
        tokenRequestModel.setGrantTypeString(getGrantTypeString());
        tokenRequestModel.setUsername(getUsername());
        tokenRequestModel.setScope(getScope());
        tokenRequestModel.setRefreshToken(getRefreshToken());
        tokenRequestModel.setRefreshable(isRefreshable());
        tokenRequestModel.setExpiresIn(getExpiresIn());
        tokenRequestModel.setAudience(getAudience());
        tokenRequestModel.setDescription(getDescription());
        tokenRequestModel.setIncludeReferenceToken(getIncludeReferenceToken());

        // These three values are read directly from the fields; forceRevocable has no getter, and
        // the other two give the same values as their getters.
        tokenRequestModel.setForceRevocable(forceRevocable);
        tokenRequestModel.setProjectKey(projectKey);
        tokenRequestModel.setImpersonatedTenantId(impersonatedTenantId);
        return tokenRequestModel;
    }
}
