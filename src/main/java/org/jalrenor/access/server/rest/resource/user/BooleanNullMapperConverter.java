/*
 * Supplies a named Orika converter that ignores its source and returns null, so a Boolean
 * destination field mapped through it always stays null; register makes it available under TYPE.
 */
package org.jalrenor.access.server.rest.resource.user;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.springframework.stereotype.Component;

/**
 * Maps any source value to a null Boolean
 */
@Component
public class BooleanNullMapperConverter extends CustomConverter<Object, Boolean> implements EntityConverter {

    /**
     * Converter id that a field mapping must name to use this converter.
     */
    public static final String TYPE = "booleanNullConverter";

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    @Override
    public Boolean convert(Object source, Type<? extends Boolean> destinationType, MappingContext mappingContext) {
        return null;
    }
}
