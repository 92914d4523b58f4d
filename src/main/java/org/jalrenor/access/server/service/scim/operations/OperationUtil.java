package org.jalrenor.access.server.service.scim.operations;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;

/**
 * What the user operations share.
 */
public final class OperationUtil {

    private OperationUtil() {
    }

    /**
     * A user of the internal realm that SCIM changes is from then on managed by SCIM: its realm
     * becomes SCIM. Users of an outside directory keep their realm.
     */
    public static void handleRealm(ScimUpdateUserRequest.ScimUpdateUserRequestBuilder builder, User user) {
        if (user.getRealm() == null || user.getRealm() == Realm.INTERNAL) {
            builder.realm(Realm.SCIM);
        }
    }

    /**
     * Whether the operation's op is one of these, ignoring case.
     */
    static boolean isOp(ScimOperation operation, String... ops) {
        return operation.getOp() != null && Arrays.stream(ops).anyMatch(operation.getOp()::equalsIgnoreCase);
    }

    static boolean hasValue(JsonNode value) {
        return value != null && !value.isNull() && !value.isMissingNode();
    }

    /**
     * The status of an "active" value: a boolean, or its text in any case ("False").
     */
    static UserStatus statusOf(JsonNode active) {
        return Boolean.parseBoolean(active.asText()) ? UserStatus.ENABLED : UserStatus.DISABLED;
    }
}
