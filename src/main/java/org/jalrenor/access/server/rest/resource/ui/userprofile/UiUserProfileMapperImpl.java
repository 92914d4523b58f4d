/*
 * Spring bean implementing the profile mapper by copying email, password and ssh into an
 * EditUserRequest builder.
 */
package org.jalrenor.access.server.rest.resource.ui.userprofile;

import org.jalrenor.access.server.service.user.EditUserRequest;
import org.springframework.stereotype.Component;

@Component
public class UiUserProfileMapperImpl implements UiUserProfileMapper {
     public UiUserProfileMapperImpl() {
     }

     @Override
     public EditUserRequest toEditUserRequest(EditUserProfileRequest userRequest) {
          // A null body maps to null, and the caller passes that result on unchanged.
          if (userRequest == null) {
               return null;
          } else {
               EditUserRequest.EditUserRequestBuilder editUserRequest = EditUserRequest.builder();
               editUserRequest.email(userRequest.getEmail());
               editUserRequest.password(userRequest.getPassword());
               editUserRequest.ssh(userRequest.getSsh());
               // Fields not set here, including the four ignored flags, keep whatever default the
               // EditUserRequest builder gives them.
               return editUserRequest.build();
          }
     }
}
