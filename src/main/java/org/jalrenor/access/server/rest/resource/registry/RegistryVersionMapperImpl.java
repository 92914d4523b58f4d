/*
 * Hand-written implementation of the node-version mapping, copying three DbNode fields into a new
 * record.
 */
package org.jalrenor.access.server.rest.resource.registry;

import org.jalrenor.access.server.db.entity.DbNode;

public class RegistryVersionMapperImpl implements RegistryVersionMapper {

    @Override
    public NodeVersionResponse.NodeVersion map(DbNode dbnode) {
        // A null node maps to null rather than throwing.
        if ( dbnode == null ) {
            return null;
        }

        String serviceId = null;
        String version = null;
        String revision = null;

        serviceId = dbnode.getServiceId();
        version = dbnode.getVersion();
        revision = dbnode.getRevision();

        // Arguments must follow the record's component order: serviceId, version, revision.
        NodeVersionResponse.NodeVersion nodeVersion = new NodeVersionResponse.NodeVersion( serviceId, version, revision );

        return nodeVersion;
    }
}
