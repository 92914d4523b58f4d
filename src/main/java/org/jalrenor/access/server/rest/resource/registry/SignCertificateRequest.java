/*
 * Immutable request body read from the snake_case keys public_key and subject_ip_or_dns. Its
 * validate method requires a non-blank key and a subject that is a host with no port.
 */
package org.jalrenor.access.server.rest.resource.registry;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

import org.apache.tomcat.util.http.parser.Host;
import org.jalrenor.common.ArgUtils;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SignCertificateRequest {

    String publicKey;
    String subjectIpOrDns;

    public void validate() {
        ArgUtils.requireNonBlank(publicKey, "Empty peer certificate");
        try {
            ArgUtils.requireSatisfies(subjectIpOrDns,
                    subject -> Host.parse(subject) < 0,
                    "Expected IP or DNS host, port should not be included.");
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Invalid subject: %s", subjectIpOrDns), e);
        }
    }
}
