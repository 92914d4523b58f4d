/*
 * Turns the service's shared configuration spec into its REST model by copying the global client
 * cache TTL and the two revocable token expiry settings; null input returns null.
 */
package org.jalrenor.access.server.rest.resource.system;

import org.jalrenor.access.rest.system.SharedConfigurationModel;
import org.jalrenor.access.server.service.configuration.SharedConfigurationSpec;
import org.springframework.stereotype.Component;

/**
 * As a Spring component, this is the bean injected wherever a SharedConfigurationMapper is needed.
 */
@Component
public class SharedConfigurationMapperImpl implements SharedConfigurationMapper {

    @Override
    public SharedConfigurationModel toSharedConfigurationModel(SharedConfigurationSpec spec) {
        if ( spec == null ) {
            return null;
        }

        SharedConfigurationModel.SharedConfigurationModelBuilder sharedConfigurationModel = SharedConfigurationModel.builder();

        sharedConfigurationModel.clientCacheTtlSecondsGlobal( spec.getClientCacheTtlSecondsGlobal() );
        sharedConfigurationModel.tokenRevocableExpiryThreshold( spec.getTokenRevocableExpiryThreshold() );
        sharedConfigurationModel.tokenMinimumRevocableExpiry( spec.getTokenMinimumRevocableExpiry() );

        return sharedConfigurationModel.build();
    }
}
