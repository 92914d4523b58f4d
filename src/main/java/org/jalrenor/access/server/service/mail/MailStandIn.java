// Stand-in for the mail host (an outside host this server has none of): it sends nothing, it logs each
// mail that would be sent (invitations, email verification codes) and keeps the last one per address.
package org.jalrenor.access.server.service.mail;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MailStandIn {

    /**
     * A mail that would have been sent.
     */
    public record Mail(String to, String subject, String text) {
    }

    private final Map<String, Mail> lastMails = new ConcurrentHashMap<>();

    public void send(String to, String subject, String text) {
        lastMails.put(to.toLowerCase(), new Mail(to, subject, text));
        log.info("Mail to '{}' (not sent, no mail host): {}: {}", to, subject, text);
    }

    /**
     * The last mail to the address.
     */
    public Optional<Mail> lastSentTo(String to) {
        return Optional.ofNullable(lastMails.get(to.toLowerCase()));
    }
}
