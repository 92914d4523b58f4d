package org.jalrenor.access.rest.group.v2;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A page of groups; the cursor, absent on the last page, asks for the page after it.
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetGroupsResponse {
    List<GroupRecordResponse> groups;
    String cursor;
}
