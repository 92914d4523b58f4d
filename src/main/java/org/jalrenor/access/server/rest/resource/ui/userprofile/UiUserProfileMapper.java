/*
 * MapStruct mapping, registered as a Spring bean, from the profile edit body to the service-layer
 * EditUserRequest.
 */
package org.jalrenor.access.server.rest.resource.ui.userprofile;

import org.jalrenor.access.server.rest.resource.ui.user.UserBaseMapper;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.user.EditUserRequest;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(config = AccessCentralMapperConfig.class, componentModel="spring")
public interface UiUserProfileMapper extends UserBaseMapper {

    /**
     * Only password, email and ssh come from the request body; these four flags are ignored, so a
     * profile edit cannot set them from caller input.
     */
    @Mappings({
        @Mapping(target = "admin", ignore = true),
        @Mapping(target = "disableUiAccess", ignore = true),
        @Mapping(target = "profileUpdatable", ignore = true),
        @Mapping(target = "internalPasswordDisabled", ignore = true)
    })
    EditUserRequest toEditUserRequest(EditUserProfileRequest userRequest);
}
