package org.jalrenor.access.rest.user;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * Jackson fills the fields through their getters' names (snake_case on the wire). The fields are
 * package-private so that {@link UpdateUserRequestImpl} can set them.
 */
@Getter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserRequestImpl implements UserRequest {

    String username;
    String password;
    String email;
    String firstName;
    String lastName;
    Realm realm;
    UserStatus status;
    List<String> allowedIps;
    Map<String, CustomDatumRequest> customData;
    Set<String> groups;
    String source;

    /**
     * Written and read as should_invite; it has no getter of the bean form.
     */
    @Getter(lombok.AccessLevel.NONE)
    @JsonProperty
    boolean shouldInvite;

    @Override
    public boolean shouldInvite() {
        return shouldInvite;
    }
}
