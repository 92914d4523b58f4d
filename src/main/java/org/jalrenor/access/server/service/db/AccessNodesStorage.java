package org.jalrenor.access.server.service.db;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.access.server.db.entity.DbNode;
import org.springframework.stereotype.Component;

/**
 * The services that joined, one entry per node and service, in memory.
 */
@Component
public class AccessNodesStorage {

    private static final Comparator<DbNode> ORDER = Comparator.comparing(DbNode::getId).thenComparing(DbNode::getServiceId);

    private final Map<String, DbNode> nodes = new ConcurrentHashMap<>();

    /**
     * Adds the entry, or replaces the one of the same node and service, keeping when it was first
     * created.
     */
    public void save(DbNode node) {
        nodes.merge(key(node.getId(), node.getServiceId()), node,
                (existing, joined) -> joined.toBuilder().created(existing.getCreated()).build());
    }

    /**
     * The services of the node, by service id.
     */
    public List<DbNode> findByNodeId(String nodeId) {
        return nodes.values().stream().filter(node -> node.getId().equals(nodeId)).sorted(ORDER).toList();
    }

    /**
     * Every entry, by node and service id.
     */
    public List<DbNode> getAllNodes() {
        return nodes.values().stream().sorted(ORDER).toList();
    }

    /**
     * @return false when the node has no such service
     */
    public boolean delete(String nodeId, String serviceId) {
        return nodes.remove(key(nodeId, serviceId)) != null;
    }

    private static String key(String nodeId, String serviceId) {
        return nodeId + '\n' + serviceId;
    }
}
