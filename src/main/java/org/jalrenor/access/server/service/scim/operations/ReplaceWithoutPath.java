/*
 * Handles a PATCH without a path by reading the attributes from the value object. active sets the
 * status, and emails go through the same email logic as a path-based email operation. The realm is
 * handled last.
 */
package org.jalrenor.access.server.service.scim.operations;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;
import org.springframework.stereotype.Component;

/**
 * {@code add} or {@code replace} without path, whose value holds the attributes to set: of them
 * {@code active} and {@code emails} are applied, the others passed over.
 */
@Component
public class ReplaceWithoutPath implements UserOperation {

    @Override
    public boolean match(ScimOperation operation) {
        // A null or blank path both count as no path; an array or text value does not match.
        return OperationUtil.isOp(operation, "add", "replace") && StringUtils.isBlank(operation.getPath())
                && operation.getValue() != null && operation.getValue().isObject();
    }

    @Override
    public void apply(ScimOperation operation, ScimUpdateUserRequest.ScimUpdateUserRequestBuilder builder, User user) {
        // get returns null when the attribute is absent, and hasValue also rejects a JSON null, so
        // an absent attribute leaves the status unchanged.
        JsonNode active = operation.getValue().get("active");
        if (OperationUtil.hasValue(active)) {
            builder.status(OperationUtil.statusOf(active));
        }
        JsonNode emails = operation.getValue().get("emails");
        if (OperationUtil.hasValue(emails)) {
            // The op is passed on: with emails that are all blank, add keeps the stored email
            // while replace clears it.
            ChangeOrRemoveEmail.patchEmailRegularFormat(ChangeOrRemoveEmail.emailsOf(emails), user, builder, operation.getOp());
        }
        // Runs even when the value holds neither attribute, so an empty object still moves an
        // internal user to the SCIM realm.
        OperationUtil.handleRealm(builder, user);
    }
}
