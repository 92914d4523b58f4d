package org.jalrenor.access.server.service.servicetrust;

import java.util.Arrays;
import java.util.Optional;

/**
 * What a paired client uses the tokens it exchanges for: an IDE or a CI server acting for users.
 * A pairing token serves one use case.
 */
public enum UseCase {
    IDE("ide"),
    CI("ci");

    private final String name;

    UseCase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Optional<UseCase> fromName(String name) {
        return Arrays.stream(values()).filter(useCase -> useCase.name.equals(name)).findFirst();
    }
}
