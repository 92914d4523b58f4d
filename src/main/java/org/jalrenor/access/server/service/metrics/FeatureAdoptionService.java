package org.jalrenor.access.server.service.metrics;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Records how features are used. This server reports usage nowhere: it writes it to the log.
 */
@Slf4j
@Service
public class FeatureAdoptionService {

    public void trackAdoption(String feature, String action, boolean success, String... labels) {
        log.info("Feature adoption: {} {} {} {}", feature, action, success ? "succeeded" : "failed", Arrays.toString(labels));
    }
}
