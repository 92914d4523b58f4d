package org.jalrenor.access.server.service.entity.mapper;

import ma.glasnost.orika.converter.ConverterFactory;

/**
 * An Orika converter that registers itself with a converter factory.
 */
public interface EntityConverter {

    void register(ConverterFactory converterFactory);
}
