package org.jalrenor.access.rest.permission;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.jalrenor.access.common.Action;

/**
 * Asks for the permissions that give a user, or one of the groups, an action (any action when
 * none is named).
 */
@Getter
@Setter
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PrincipalPermissionsByResourceTypeRequest {

    private Action action;
    private String userName;
    private List<String> groupsNames = List.of();
}
