package org.jalrenor.access.server.service.token;

import lombok.Getter;
import lombok.Setter;

/**
 * The token an identity mapping hands out: besides the token request's fields, a username or
 * groups pattern whose {@code {{claim}}} placeholders take the ID token's claim values.
 */
@Getter
@Setter
public class OIDCTokenRequestEntityModel extends TokenRequestEntityModel {
    private String usernamePattern;
    private String groupsPattern;
    private boolean selfRevocable;
}
