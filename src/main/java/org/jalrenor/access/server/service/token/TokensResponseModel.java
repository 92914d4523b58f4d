/*
 * Wraps a list of token details as a response body, with Lombok accessors.
 */
package org.jalrenor.access.server.service.token;

import java.util.List;

import lombok.Data;

/**
 * Serialized as {"tokens": [...]}.
 */
@Data
public class TokensResponseModel {
    private List<TokenInfoModel> tokens;
}
