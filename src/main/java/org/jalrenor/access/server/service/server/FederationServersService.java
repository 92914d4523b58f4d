package org.jalrenor.access.server.service.server;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * The federation peers, kept in memory by name.
 */
@Service
public class FederationServersService {

    private final Map<String, FederationServer> servers = new ConcurrentHashMap<>();

    /**
     * Every peer, in name order.
     */
    public List<FederationServer> findAllServers() {
        return servers.values().stream().sorted(Comparator.comparing(FederationServer::getName)).toList();
    }

    public Optional<FederationServer> findServer(String name) {
        return Optional.ofNullable(name == null ? null : servers.get(name));
    }

    /**
     * Stores the peer, replacing one of the same name.
     */
    public FederationServer save(FederationServer server) {
        servers.put(server.getName(), server);
        return server;
    }

    /**
     * @return whether there was a peer of the name
     */
    public boolean delete(String name) {
        return servers.remove(name) != null;
    }
}
