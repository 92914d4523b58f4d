package org.jalrenor.access.server.config;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

import org.glassfish.jersey.server.validation.ValidationConfig;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.beanvalidation.SpringConstraintValidatorFactory;

/**
 * Lets Jersey's bean validation make constraint validators through Spring, so that a validator
 * may have its services injected (the OIDC identity-mapping validators, for example).
 */
@Provider
@Component
public class SpringValidationConfigResolver implements ContextResolver<ValidationConfig> {

    private final ValidationConfig config;

    public SpringValidationConfigResolver(AutowireCapableBeanFactory beanFactory) {
        this.config = new ValidationConfig().constraintValidatorFactory(new SpringConstraintValidatorFactory(beanFactory));
    }

    @Override
    public ValidationConfig getContext(Class<?> type) {
        return config;
    }
}
