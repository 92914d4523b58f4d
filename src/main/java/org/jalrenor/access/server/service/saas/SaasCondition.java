package org.jalrenor.access.server.service.saas;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches on a SaaS deployment only. This server runs self-hosted (as
 * {@code InternalConfigurationServicePool} reports), so it never matches.
 */
public class SaasCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return false;
    }
}
