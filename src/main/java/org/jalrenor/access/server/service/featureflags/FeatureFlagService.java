/*
 * Reads the feature flags from the Spring environment on every call, binding each key under
 * access.feature-flags to a boolean. Nothing is cached, so a changed property shows on the next
 * call.
 */
package org.jalrenor.access.server.service.featureflags;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * The feature flags, set as {@code access.feature-flags.<name>=true|false}.
 */
@Service
public class FeatureFlagService {

    private final Environment environment;

    public FeatureFlagService(Environment environment) {
        this.environment = environment;
    }

    /**
     * The flags by name, in name order.
     */
    public Map<String, Boolean> getFeatureFlags() {
        // With no such key the bind finds nothing and an empty map is answered; the TreeMap copy
        // gives the name order.
        return Binder.get(environment).bind("access.feature-flags", Bindable.mapOf(String.class, Boolean.class))
                .map(flags -> (Map<String, Boolean>) new TreeMap<>(flags)).orElseGet(TreeMap::new);
    }
}
