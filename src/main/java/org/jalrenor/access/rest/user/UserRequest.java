package org.jalrenor.access.rest.user;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * A user as sent to create or replace it. Read from JSON as {@link UserRequestImpl}.
 */
public interface UserRequest {

    String getUsername();

    String getPassword();

    String getEmail();

    String getFirstName();

    String getLastName();

    Realm getRealm();

    UserStatus getStatus();

    List<String> getAllowedIps();

    Map<String, CustomDatumRequest> getCustomData();

    Set<String> getGroups();

    String getSource();

    boolean shouldInvite();

    /**
     * Values of the {@code expand} query parameter; the constant names are the accepted values.
     */
    enum Expand {
        groups, passwords, encryptedData
    }
}
