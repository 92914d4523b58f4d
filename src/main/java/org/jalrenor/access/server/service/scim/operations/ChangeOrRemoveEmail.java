package org.jalrenor.access.server.service.scim.operations;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;
import org.jalrenor.access.server.service.scim.models.ScimUserEmail;
import org.springframework.stereotype.Component;

/**
 * {@code add}, {@code replace} or {@code remove} on the path {@code emails} or below it
 * ({@code emails[type eq "work"].value}, {@code emails[value eq "a@example.com"]}). A user keeps one
 * email: the primary one given, else the first.
 */
@Component
public class ChangeOrRemoveEmail implements UserOperation {

    private static final Pattern VALUE_FILTER = Pattern.compile("emails\\[\\s*value\\s+eq\\s+\"([^\"]*)\"\\s*]", Pattern.CASE_INSENSITIVE);

    @Override
    public boolean match(ScimOperation operation) {
        return OperationUtil.isOp(operation, "add", "replace", "remove") && operation.getPath() != null
                && operation.getPath().toLowerCase().startsWith("emails");
    }

    @Override
    public void apply(ScimOperation operation, ScimUpdateUserRequest.ScimUpdateUserRequestBuilder builder, User user) {
        patchEmailRegularFormat(emailsOf(operation), user, builder, operation.getOp());
        OperationUtil.handleRealm(builder, user);
    }

    /**
     * Sets the email the op leaves: add and replace set the primary (else the first) of the
     * emails, and replace with none clears it; remove clears it when no email is named or the
     * user's is among them.
     */
    public static void patchEmailRegularFormat(Set<ScimUserEmail> emails, User user, ScimUpdateUserRequest.ScimUpdateUserRequestBuilder builder, String op) {
        if ("remove".equalsIgnoreCase(op)) {
            if (emails.isEmpty() || emails.stream().anyMatch(email -> StringUtils.equalsIgnoreCase(email.getValue(), user.getEmail()))) {
                builder.email("");
            }
            return;
        }
        Optional<String> email = primaryEmail(emails);
        if (email.isPresent()) {
            builder.email(email.get());
        } else if ("replace".equalsIgnoreCase(op)) {
            builder.email("");
        }
    }

    public static Optional<String> primaryEmail(Set<ScimUserEmail> emails) {
        List<ScimUserEmail> given = emails.stream().filter(email -> StringUtils.isNotBlank(email.getValue())).toList();
        return given.stream().filter(email -> Boolean.TRUE.equals(email.getPrimary())).findFirst()
                .or(() -> given.stream().findFirst()).map(ScimUserEmail::getValue);
    }

    /**
     * The emails of a value: an array of email objects, or one.
     */
    static Set<ScimUserEmail> emailsOf(JsonNode value) {
        Set<ScimUserEmail> emails = new LinkedHashSet<>();
        (value.isArray() ? value : List.of(value)).forEach(email -> emails.add(new ScimUserEmail(email.path("value").asText(null),
                Boolean.parseBoolean(email.path("primary").asText()))));
        return emails;
    }

    private static Set<ScimUserEmail> emailsOf(ScimOperation operation) {
        JsonNode value = operation.getValue();
        if (!OperationUtil.hasValue(value)) {
            Matcher filter = VALUE_FILTER.matcher(operation.getPath());
            return filter.matches() ? Set.of(new ScimUserEmail(filter.group(1), true)) : Set.of();
        }
        // an email object or a list of them, else the address of a sub-attribute (emails[type eq "work"].value)
        return value.isContainerNode() ? emailsOf(value) : Set.of(new ScimUserEmail(value.asText(), true));
    }
}
