package org.jalrenor.access.server.service.environments;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.springframework.stereotype.Component;

/**
 * Reports where the V1 and V2 stores answered an environment write differently.
 */
@Slf4j
@Component
public class EnvironmentsMigrationComparator {

    /**
     * The times are left out: each store stamps its own write.
     */
    public void compareEnvironments(EnvironmentEntity v1, EnvironmentEntity v2) {
        if (!Objects.equals(withoutTimes(v1), withoutTimes(v2))) {
            log.warn("Environment stores differ: V1 {} V2 {}", v1, v2);
        }
    }

    private static EnvironmentEntity withoutTimes(EnvironmentEntity environment) {
        return environment == null ? null : environment.toBuilder().created(0).modified(0).build();
    }
}
