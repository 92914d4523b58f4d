package org.jalrenor.access.server.security.authentication;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserProfileResponseModel;
import org.springframework.stereotype.Component;

@Component
public class UserAuthenticationMapperImpl implements UserAuthenticationMapper {

    @Override
    public UserProfileResponseModel toUserProfileResponse(User user) {
        if ( user == null ) {
            return null;
        }

        UserProfileResponseModel.UserProfileResponseModelBuilder userProfileResponseModel = UserProfileResponseModel.builder();

        userProfileResponseModel.username( user.getUsername() );
        userProfileResponseModel.email( user.getEmail() );
        userProfileResponseModel.realm( user.getRealm() );
        userProfileResponseModel.emailVerified( isEmailVerified(user) );

        return userProfileResponseModel.build();
    }
}
