/*
 * Maps the order_by column name of a token list request to a comparator over tokens.
 * getColumnOrder resolves the name, and getComparator gives the ascending order for that column,
 * which the caller sorts by.
 */
package org.jalrenor.access.server.service.token;

import java.util.Arrays;
import java.util.Comparator;

import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.Token;

/**
 * The columns a token list can be ordered by, each with its name in the REST API.
 */
public enum ColumnOrder {
    ISSUED_AT("created", Comparator.comparingLong(Token::getCreated)),
    EXPIRY("expiry", Comparator.comparingLong(Token::getExpirationTime)),
    LAST_USED("last_used", Comparator.comparingLong(Token::getLastUsed)),
    TOKEN_ID("token_id", Comparator.comparing(Token::getId)),
    SUBJECT("subject", Comparator.comparing(Token::getSubject));

    private final String columnName;
    private final Comparator<Token> comparator;

    ColumnOrder(String columnName, Comparator<Token> comparator) {
        this.columnName = columnName;
        this.comparator = comparator;
    }

    public Comparator<Token> getComparator() {
        return comparator;
    }

    public static ColumnOrder getColumnOrder(String columnName) {
        // Names match ignoring case, so "Last_Used" picks LAST_USED; a null or unknown name
        // matches no constant and ends in BadRequestException.
        return Arrays.stream(values()).filter(order -> order.columnName.equalsIgnoreCase(columnName)).findFirst()
                .orElseThrow(() -> new BadRequestException("Unknown order_by column: " + columnName));
    }
}
