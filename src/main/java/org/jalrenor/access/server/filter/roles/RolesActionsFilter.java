package org.jalrenor.access.server.filter.roles;

import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;

/**
 * Hides application resources and actions from clients too old to know them: clients whose
 * version is known and older than {@value #APPLICATION_CLIENT_VERSION}.
 */
public class RolesActionsFilter {

    static final int APPLICATION_CLIENT_VERSION = 7;

    private final AccessClientVersionProvider clientVersionProvider;

    public RolesActionsFilter(AccessClientVersionProvider clientVersionProvider, InternalConfigurationServicePool configurationServicePool) {
        this.clientVersionProvider = clientVersionProvider;
    }

    public boolean shouldFilterOutApplication() {
        return clientVersionProvider.isClientOlderThan(APPLICATION_CLIENT_VERSION);
    }

    /**
     * Whether a permission of the resource type is to be hidden: an application one, from a client
     * that does not know applications.
     */
    public boolean shouldFilterApplicationByResourceType(ResourceType resourceType) {
        return resourceType == ResourceType.APPLICATION && shouldFilterOutApplication();
    }
}
