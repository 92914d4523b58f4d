package org.jalrenor.access.server.security.authentication;

public class TestConnectionException extends RuntimeException {

    public TestConnectionException(String message) {
        super(message);
    }
}
