package org.jalrenor.access.server.service.endpoint;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.db.entity.DbNode;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.service.db.AccessNodesStorage;
import org.springframework.stereotype.Service;

/**
 * The topology: every service that joined (through the registry's join endpoints), routers
 * included, on its node. Services are reported when they join; the state of each is therefore
 * {@value #JOINED}.
 */
@Service
public class TopologyService {

    public static final String JOINED = "JOINED";

    private final AccessNodesStorage nodesStorage;

    public TopologyService(AccessNodesStorage nodesStorage) {
        this.nodesStorage = nodesStorage;
    }

    /**
     * @param enriched also name, for each service, the router that joined from its node
     */
    public List<ServiceNode> getTopology(boolean enriched) {
        List<DbNode> nodes = nodesStorage.getAllNodes();
        Map<String, String> routers = !enriched ? Map.of() : nodes.stream().filter(DbNode::isRouter)
                .collect(Collectors.toMap(DbNode::getId, DbNode::getServiceId, (first, other) -> first));
        return nodes.stream().map(node -> ServiceNode.builder()
                .serviceId(ServiceId.fromFormattedName(node.getServiceId()))
                .nodeId(node.getId())
                .routerId(routers.get(node.getId()))
                .ip(node.getIp())
                .state(JOINED)
                .version(node.getVersion())
                .revision(node.getRevision())
                .created(node.getCreated())
                .lastUpdated(node.getLastUpdated())
                .endpoints(node.getEndpoints())
                .build()).toList();
    }

    /**
     * Removes the service from the node.
     *
     * @return false when the node has no such service
     */
    public boolean deleteNode(ServiceId serviceId, String nodeId) {
        return nodesStorage.delete(nodeId, serviceId.getFormattedName());
    }
}
