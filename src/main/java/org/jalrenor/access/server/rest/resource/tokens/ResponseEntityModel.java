/*
 * Builds the immutable token response body, serialized with snake_case names, from a
 * TokenResponseModel by copying its fields through the Lombok builder. When an access token is
 * present, it is also parsed as a JWT so that its token id is exposed as a separate field.
 */
package org.jalrenor.access.server.rest.resource.tokens;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Data;

import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;

@Data
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public final class ResponseEntityModel {

    /**
     * in case of access token, {@code tokenId} can extract from {@code accessToken}
     */
    private final String tokenId;
    private final String accessToken;
    private final String refreshToken;
    private final Long expiresIn;
    private final String scope;
    private final String tokenType;
    private final String referenceToken;
    private final String projectKey;
    private final String description;
    private final String username;

    /**
     * Copies every field one to one and derives only tokenId. A null, empty or whitespace-only
     * access token, such as "  ", fails the isNotBlank check, so no parsing is attempted and
     * tokenId is serialized as null.
     */
    public static ResponseEntityModel fromTokenResponseModel(TokenResponseModel tokenResponseEntity) {
        ResponseEntityModelBuilder builder = ResponseEntityModel.builder()
            .tokenType(tokenResponseEntity.getTokenType())
            .accessToken(tokenResponseEntity.getAccessToken())
            .expiresIn(tokenResponseEntity.getExpiresIn())
            .refreshToken(tokenResponseEntity.getRefreshToken())
            .scope(tokenResponseEntity.getScope())
            .referenceToken(tokenResponseEntity.getReferenceToken())
            .projectKey(tokenResponseEntity.getProjectKey())
            .username(tokenResponseEntity.getUsername())
            .description(tokenResponseEntity.getDescription());
        String accessToken = tokenResponseEntity.getAccessToken();
        if (Strings.isNotBlank(accessToken)) {
            // The token id comes from the parsed JWT itself rather than from the source model, so
            // it always matches the access token being returned.
            JwtAccessToken jwtAccessToken = JwtAccessTokenImpl.parseTokenValue(accessToken);
            builder.tokenId(jwtAccessToken.getTokenId());
        }
        return builder.accessToken(accessToken).build();
    }
}
