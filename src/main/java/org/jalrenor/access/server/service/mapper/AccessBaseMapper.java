package org.jalrenor.access.server.service.mapper;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.model.Realm;
import org.mapstruct.Mapper;

/**
 * Conversions the REST mappers share.
 */
@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface AccessBaseMapper {

    /**
     * A realm as the REST answers name it: its lower-case name; null stays null.
     */
    default String realmMap(Realm realm) {
        return realm == null ? null : realm.getName();
    }

    /**
     * A service id as the REST answers name it: its formatted name; null stays null.
     */
    default String serviceIdMap(ServiceId serviceId) {
        return serviceId == null ? null : serviceId.getFormattedName();
    }
}
