package org.jalrenor.access.server.model.project;

import java.util.Map;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jalrenor.access.server.service.projects.StageCategory;

/**
 * An environment (stage): global when projectKey is null, blank or "default", else of that
 * project. order is its place in the list; times are epoch millis.
 */
@Value
@Builder(toBuilder = true)
public class EnvironmentEntity {
    String id;
    String name;
    @NonFinal
    @Setter
    String projectKey;
    StageCategory category;
    int order;
    long created;
    long modified;
    Map<String, String> customData;
}
