/*
 * Holds the settings of one token to be made, filled by chained setters that each return the same
 * instance so a spec is built and passed on in one expression. Scope starts as an empty list and
 * audience as null, which createToken turns into the any-audience default. Both flags start false,
 * so no refresh or reference token is made unless asked for.
 */
package org.jalrenor.access.server.service.token;

import java.util.List;

import lombok.Getter;

/**
 * What a new token holds; set fluently from {@link #create()}. A null expiresIn takes the default,
 * 0 means no expiry.
 */
@Getter
public class TokenSpec {
    private String subject;
    private String owner;
    private List<String> scope = List.of();
    private List<String> audience;
    /**
     * This is the lifetime in seconds; createToken treats negative values like 0.
     */
    private Long expiresIn;
    private String extension;
    private boolean refreshable;
    private String description;
    private String projectKey;
    private boolean includeReferenceToken;

    public static TokenSpec create() {
        return new TokenSpec();
    }

    public TokenSpec subject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * Who the token was issued to; the server itself when null.
     */
    public TokenSpec owner(String owner) {
        this.owner = owner;
        return this;
    }

    public TokenSpec scope(List<String> scope) {
        this.scope = scope;
        return this;
    }

    /**
     * The scope as a space-separated text.
     */
    public TokenSpec scope(String scope) {
        // Outer spaces are dropped and runs of whitespace split the entries, so "  a  b " gives
        // [a, b] in an unmodifiable list.
        this.scope = List.of(scope.trim().split("\\s+"));
        return this;
    }

    public TokenSpec audience(List<String> audience) {
        this.audience = audience;
        return this;
    }

    public TokenSpec expiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
        return this;
    }

    public TokenSpec extension(String extension) {
        this.extension = extension;
        return this;
    }

    public TokenSpec refreshable(boolean refreshable) {
        this.refreshable = refreshable;
        return this;
    }

    public TokenSpec description(String description) {
        this.description = description;
        return this;
    }

    public TokenSpec projectKey(String projectKey) {
        this.projectKey = projectKey;
        return this;
    }

    public TokenSpec includeReferenceToken(boolean includeReferenceToken) {
        this.includeReferenceToken = includeReferenceToken;
        return this;
    }
}
