package org.jalrenor.access.server.service.scim.operations;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;

/**
 * One kind of SCIM PATCH operation on a user; the beans are tried in turn, and the first that
 * matches an operation applies it.
 */
public interface UserOperation {

    boolean match(ScimOperation operation);

    /**
     * Sets on the builder what the operation changes of the stored user.
     */
    void apply(ScimOperation operation, ScimUpdateUserRequest.ScimUpdateUserRequestBuilder builder, User user);
}
