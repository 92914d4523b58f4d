package org.jalrenor.access.server.model;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.user.UsersUtil;

/**
 * A stored user; password holds the hash. Times are epoch millis, 0 for never. credentialsExpired
 * marks a password expired by request. The id is given when the user is first stored.
 */
@Value
@Builder(toBuilder = true)
public class User {
    long id;
    String username;
    String password;
    String email;
    String firstName;
    String lastName;
    Realm realm;
    UserStatus status;
    Set<String> allowedIps;
    CustomData customData;
    Set<UserGroup> groups;
    long created;
    long modified;
    long lastLoginTime;
    String lastLoginIp;
    long passwordLastModified;
    boolean credentialsExpired;

    /**
     * An admin by the built-in custom-data property.
     */
    public boolean isAdmin() {
        CustomDatum admin = customData == null ? null : customData.get(UsersUtil.BuiltInUserProperty.artifactory_admin.name());
        return admin != null && Boolean.parseBoolean(admin.getValue());
    }
}
