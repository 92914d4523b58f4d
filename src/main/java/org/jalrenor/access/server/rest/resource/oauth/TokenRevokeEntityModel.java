/*
 * Holds the input for a token revocation request, binding the same two values from either form
 * fields or JSON and describing them for the generated API documentation.
 */
package org.jalrenor.access.server.rest.resource.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiParam;

import jakarta.ws.rs.FormParam;

@ApiModel
public class TokenRevokeEntityModel {

    /**
     * A request without this form field or JSON key leaves it null, since the required flags only
     * shape the API description.
     */
    @ApiModelProperty(required = true)
    @ApiParam(value = "access token / refresh token to revoke", required = true)
    @FormParam("token")
    @JsonProperty("token")
    private String token;

    /**
     * Any string binds here; the two listed values appear only in the API description.
     */
    @ApiModelProperty(required = true, allowableValues = "access_token, refresh_token")
    @ApiParam(value = "hint about the type of the token", allowableValues = "access_token, refresh_token")
    @FormParam("token_type_hint")
    @JsonProperty("token_type_hint")
    private String tokenTypeHint;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenTypeHint() {
        return tokenTypeHint;
    }

    public void setTokenTypeHint(String tokenTypeHint) {
        this.tokenTypeHint = tokenTypeHint;
    }
}
