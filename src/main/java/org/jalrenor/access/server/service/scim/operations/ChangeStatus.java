/*
 * Handles a PATCH on the user's active flag and sets the status the request asks for.
 */
package org.jalrenor.access.server.service.scim.operations;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;
import org.springframework.stereotype.Component;

/**
 * {@code add} or {@code replace} of the path {@code active}: false disables the user, true enables it.
 */
@Component
public class ChangeStatus implements UserOperation {

    @Override
    public boolean match(ScimOperation operation) {
        // A null or missing value does not match, so such an operation is left to the other
        // UserOperation beans.
        return OperationUtil.isOp(operation, "add", "replace") && "active".equalsIgnoreCase(operation.getPath())
                && OperationUtil.hasValue(operation.getValue());
    }

    @Override
    public void apply(ScimOperation operation, ScimUpdateUserRequest.ScimUpdateUserRequestBuilder builder, User user) {
        // Only the text "true", in any case, enables; "yes" or "1" disable the user.
        builder.status(OperationUtil.statusOf(operation.getValue()));
        // The realm is handled after the status, so a changed internal user becomes SCIM-managed.
        OperationUtil.handleRealm(builder, user);
    }
}
