/*
 * Converts UserStatus values in both directions for Orika, applied only to field mappings that
 * cite TYPE. Either direction looks the value up again by name through UserStatus.valueOf, so a
 * status named "X" maps to UserStatus.valueOf("X") instead of being passed through as the same
 * reference.
 */
package org.jalrenor.access.server.rest.resource.user;

import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.springframework.stereotype.Component;

@Component
public class UserStatusUserStatusMapperConverter extends BidirectionalConverter<UserStatus, UserStatus> implements EntityConverter {

    public static final String TYPE = "userStatusUserStatusMapper";

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    @Override
    public UserStatus convertTo(UserStatus userStatus, Type<UserStatus> destinationType, MappingContext mappingContext) {
        // Reuses convertFrom so the two directions cannot drift apart.
        return convertFrom(userStatus, destinationType, mappingContext);
    }

    @Override
    public UserStatus convertFrom(UserStatus userStatus, Type<UserStatus> destinationType, MappingContext mappingContext) {
        // A null source fails with NullPointerException at getName before valueOf is reached.
        return UserStatus.valueOf(userStatus.getName());
    }
}
