package org.jalrenor.access.server.service.metrics;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Records measured values of feature use (durations, sizes). This server reports them nowhere: it
 * writes them to the log.
 */
@Slf4j
@Service
public class FeatureAdoptionMetricsService {

    /**
     * @param average whether the value is to be averaged with the earlier ones of the metric (else summed)
     */
    public void trackMetricAverage(String category, String feature, String action, long value, boolean average,
                                   Map<String, String> labels) {
        log.debug("Feature metric: {} {} {} value {} (average {}) {}", category, feature, action, value, average, labels);
    }
}
