/*
 * A mutable response wrapper around a list of token details.
 */
package org.jalrenor.access.server.rest.resource.tokens;

import java.util.List;

import lombok.Data;

/**
 * Serialized as {"tokens": [...]}.
 */
@Data
public class TokensDetailsResponseModel {
    private List<TokenDetailsModel> tokens;
}
