/*
 * Boot entry point; component scanning covers every package under org.jalrenor.access, not only
 * this one.
 */
package org.jalrenor.access.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the server.
 */
@SpringBootApplication(scanBasePackages = "org.jalrenor.access")
public class AccessApplication {

    public static void main(String[] args) {
        // Hands the command-line arguments to Spring, which can read them as property overrides.
        SpringApplication.run(AccessApplication.class, args);
    }
}
