package org.jalrenor.access.server.service.user;

import java.util.Map;

import lombok.Value;

/**
 * Null or empty parts match every user. A custom-data entry with a null value matches on the key
 * alone; without exactKeyMatch a key matches as a prefix. daysToExpire keeps users whose password
 * expires within that many days.
 */
@Value
public class FindUsersFilter {
    org.jalrenor.access.model.UserStatus status;
    Map<String, String> customData;
    boolean exactKeyMatch;
    Integer daysToExpire;
}
