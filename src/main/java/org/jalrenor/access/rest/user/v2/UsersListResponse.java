package org.jalrenor.access.rest.user.v2;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A page of users; the cursor, absent on an empty page, asks for the page after it.
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsersListResponse {
    List<UserRecordResponse> users;
    String cursor;
}
