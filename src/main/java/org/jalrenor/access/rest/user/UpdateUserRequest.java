/*
 * Declares a chainable request for updating a user, where each setter returns UpdateUserRequest
 * and create() supplies the default implementation.
 */
package org.jalrenor.access.rest.user;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * A user request that also carries the password-expired flag; its setters return this request.
 */
public interface UpdateUserRequest extends UserRequest {

    /**
     * Each call constructs a new UpdateUserRequestImpl rather than reusing one.
     */
    static UpdateUserRequest create() {
        return new UpdateUserRequestImpl();
    }

    /**
     * Null means "leave as it is".
     */
    Boolean getPasswordExpired();

    /**
     * These setters return UpdateUserRequest, so chained calls stay on this interface.
     */
    UpdateUserRequest username(String username);

    UpdateUserRequest password(String password);

    UpdateUserRequest email(String email);

    UpdateUserRequest firstName(String firstName);

    UpdateUserRequest lastName(String lastName);

    UpdateUserRequest realm(Realm realm);

    UpdateUserRequest status(UserStatus status);

    UpdateUserRequest allowedIps(List<String> allowedIps);

    UpdateUserRequest customData(Map<String, CustomDatumRequest> customData);

    UpdateUserRequest groups(Set<String> groups);

    /**
     * Takes a boxed Boolean, so null is an allowed argument here.
     */
    UpdateUserRequest passwordExpired(Boolean passwordExpired);
}
