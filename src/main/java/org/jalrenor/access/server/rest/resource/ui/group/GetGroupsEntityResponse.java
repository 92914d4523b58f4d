/*
 * Carries one group's name, flags and permission strings as JSON, with Lombok generating accessors
 * and a builder.
 */
package org.jalrenor.access.server.rest.resource.ui.group;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonNaming(value = PropertyNamingStrategies.LowerCamelCaseStrategy.class)
public class GetGroupsEntityResponse {

	String name;
	/**
	 * Lombok makes primitive boolean getters start with "is", and Jackson still writes the
	 * property as adminPrivileges.
	 */
	boolean adminPrivileges;
	boolean autoJoin;
	boolean external;
	List<String> permissions;
}
