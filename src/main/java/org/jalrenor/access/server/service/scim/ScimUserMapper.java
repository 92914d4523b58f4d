package org.jalrenor.access.server.service.scim;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.scim.models.ScimGroupResponseModel;
import org.jalrenor.access.server.service.scim.models.ScimUserCreateModel;
import org.jalrenor.access.server.service.scim.models.ScimUserEmail;
import org.springframework.stereotype.Component;

/**
 * Between stored users and their SCIM form.
 */
@Component
public class ScimUserMapper {

    /**
     * The id is the username; the user is active unless disabled; its email, if any, is primary.
     */
    public ScimUserCreateModel toScimUserModel(User user) {
        return ScimUserCreateModel.builder()
                .id(user.getUsername())
                .userName(user.getUsername())
                .active(user.getStatus() != UserStatus.DISABLED)
                .emails(user.getEmail() == null ? null
                        : Set.of(ScimUserCreateModel.ScimUserEmail.builder().value(user.getEmail()).primary(true).build()))
                .build();
    }

    public ScimUserEmail toServiceEmails(ScimUserCreateModel.ScimUserEmail email) {
        return new ScimUserEmail(email.getValue(), email.getPrimary());
    }

    /**
     * The usernames of the members; none when null.
     */
    public Set<String> convert(Set<ScimGroupResponseModel.ScimGroupUser> members) {
        return members == null ? Set.of() : members.stream().map(ScimGroupResponseModel.ScimGroupUser::getUserId)
                .filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
