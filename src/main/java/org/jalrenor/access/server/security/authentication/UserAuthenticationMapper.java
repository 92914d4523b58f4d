package org.jalrenor.access.server.security.authentication;

import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserProfileResponseModel;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.user.UsersService;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

/**
 * The user as the edit-profile page shows it. UserAuthenticationMapperImpl implements it by hand.
 */
@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface UserAuthenticationMapper {

    @Mapping(target = "emailVerified", expression = "java(isEmailVerified(user))")
    UserProfileResponseModel toUserProfileResponse(User user);

    /**
     * The email counts as verified while it is the one whose code was last confirmed.
     */
    default boolean isEmailVerified(User user) {
        CustomDatum verified = user.getCustomData() == null ? null : user.getCustomData().get(UsersService.VERIFIED_EMAIL);
        return verified != null && user.getEmail() != null && user.getEmail().equalsIgnoreCase(verified.getValue());
    }
}
