/*
 * Each constant is a two-string label array for the feature-adoption counters, and the private
 * constructor means the class is never instantiated.
 */
package org.jalrenor.access.server.service.metrics;

/**
 * The labels of the feature-adoption counters.
 */
public final class FeatureAdoptionConstant {

    /**
     * Every array here holds exactly two strings, in a fixed order.
     */
    public static final String[] USER_ROLE_CHANGED_PROJECT_LABELS = {"entity", "user"};
    public static final String[] GROUP_USER_ROLE_CHANGED_PROJECT_LABELS = {"entity", "group"};
    public static final String[] REPO_ASSIGNED_PROJECT_LABELS = {"resource", "repository"};
    public static final String[] REPO_SHARED_ALL_PROJECT_LABELS = {"target", "all"};
    public static final String[] REPO_SHARED_PROJECT_LABELS = {"target", "project"};

    private FeatureAdoptionConstant() {
    }
}
