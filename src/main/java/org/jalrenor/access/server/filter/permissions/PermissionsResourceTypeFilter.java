package org.jalrenor.access.server.filter.permissions;

import java.util.Map;

import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.common.ResourceType;

/**
 * Hides permissions of resource types that a client is too old to know: clients whose version is
 * known and older than the one that brought the type. Repositories are known to every client.
 */
public class PermissionsResourceTypeFilter {

    /**
     * The major client version that brought each resource type, for the types not known to all.
     */
    private static final Map<ResourceType, Integer> INTRODUCED_IN_CLIENT_VERSION = Map.of(ResourceType.APPLICATION, 7);

    private final AccessClientVersionProvider clientVersionProvider;

    public PermissionsResourceTypeFilter(AccessClientVersionProvider clientVersionProvider) {
        this.clientVersionProvider = clientVersionProvider;
    }

    public boolean shouldFilter(ResourceType resourceType) {
        Integer introducedIn = resourceType == null ? null : INTRODUCED_IN_CLIENT_VERSION.get(resourceType);
        return introducedIn != null && clientVersionProvider.isClientOlderThan(introducedIn);
    }
}
