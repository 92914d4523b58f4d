/*
 * Converts Realm values in both directions for Orika, applied only to field mappings that cite
 * TYPE. Each direction rebuilds the value from its name through Realm.valueOf, so the destination
 * receives what valueOf returns for that name rather than the source reference.
 */
package org.jalrenor.access.server.rest.resource.user;

import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.springframework.stereotype.Component;

@Component
public class RealmRealmMapperConverter extends BidirectionalConverter<Realm, Realm> implements EntityConverter {

    public static final String TYPE = "realmRealmMapper";

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    @Override
    public Realm convertTo(Realm realm, Type<Realm> destinationType, MappingContext mappingContext) {
        // Delegating makes both directions identical, so a change to convertFrom covers both.
        return convertFrom(realm, destinationType, mappingContext);
    }

    @Override
    public Realm convertFrom(Realm realm, Type<Realm> destinationType, MappingContext mappingContext) {
        // Only the name is read; a null source throws NullPointerException at getName.
        return Realm.valueOf(realm.getName());
    }
}
