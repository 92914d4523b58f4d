/*
 * Pairs a cursor string with a list of group entries for a JSON response, with lower camel case
 * property names.
 */
package org.jalrenor.access.server.rest.resource.ui.group;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true, builderClassName = "Builder")
@JsonNaming(value = PropertyNamingStrategies.LowerCamelCaseStrategy.class)
public class GetGroupsResponse {

	String cursor;
	List<GetGroupsEntityResponse> groups;
}
