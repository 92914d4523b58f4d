package org.jalrenor.access.rest.permission;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Asks for the permissions that give one of the users or one of the groups an action; a list left
 * out is empty.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserNamesGroupNamesRequestImpl {

    private List<String> userNames = List.of();
    private List<String> groupNames = List.of();
}
