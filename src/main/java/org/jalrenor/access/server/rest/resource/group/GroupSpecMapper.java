/*
 * Declares the MapStruct conversion of a group REST request into the service's GroupSpec,
 * registered as a Spring bean under the shared mapper config.
 */
package org.jalrenor.access.server.rest.resource.group;

import org.jalrenor.access.rest.group.GroupRequest;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface GroupSpecMapper {

    GroupSpec toGroupSpec(GroupRequest model);
}
