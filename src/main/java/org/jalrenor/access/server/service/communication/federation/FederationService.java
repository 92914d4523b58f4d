package org.jalrenor.access.server.service.communication.federation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.backup.EntityJson;
import org.jalrenor.access.server.service.communication.sync.SyncService;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.server.FederationServer;
import org.jalrenor.access.server.service.server.FederationServersService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.app.sync.SyncChange;
import org.springframework.stereotype.Service;

/**
 * Federation with other servers of this kind: a full broadcast sends a peer every user, group and
 * permission, and the changes that peers send are applied here. A peer trusts this server when
 * both have the same join key: this server joins the peer, as a service, for the token it sends
 * the changes with.
 */
@Slf4j
@Service
public class FederationService {

    private static final String API = "/access/api";
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final FederationServersService serversService;
    private final SyncService syncService;
    private final UsersService usersService;
    private final GroupsService groupsService;
    private final PermissionsService permissionsService;
    private final InternalAccessHome home;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final Map<String, String> peerTokens = new ConcurrentHashMap<>();
    private final Set<String> serviceIdMapping = ConcurrentHashMap.newKeySet();

    public FederationService(FederationServersService serversService, SyncService syncService, UsersService usersService,
                             GroupsService groupsService, PermissionsService permissionsService, InternalAccessHome home) {
        this.serversService = serversService;
        this.syncService = syncService;
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.permissionsService = permissionsService;
        this.home = home;
    }

    /**
     * Applies the changes a peer sent: a list of {@link SyncChange}s, or one.
     *
     * @throws BadRequestException for a body that is no change
     */
    public void applyChangeOnServer(String federationChangesJson) {
        List<SyncChange> changes;
        try {
            JsonNode body = EntityJson.MAPPER.readTree(StringUtils.defaultIfBlank(federationChangesJson, "null"));
            if (body == null || !(body.isArray() || body.isObject())) {
                throw new BadRequestException("The body must be a change or a list of changes");
            }
            changes = body.isArray() ? EntityJson.MAPPER.convertValue(body, new TypeReference<>() {
            }) : List.of(EntityJson.MAPPER.treeToValue(body, SyncChange.class));
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new BadRequestException("The body must be a change or a list of changes");
        }
        changes.forEach(syncService::applyChangeOnServer);
        log.info("Applied {} federation changes", changes.size());
    }

    /**
     * Adds the peer, or replaces the one of its name.
     */
    public void createServer(FederationServer server) {
        String url = StringUtils.removeEnd(server.getUrl().trim(), "/");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new BadRequestException("The url of a federation server must be an http or https URL");
        }
        peerTokens.remove(server.getName());
        serversService.save(server.toBuilder().url(url).active(true).build());
    }

    /**
     * Sends the peer every user, group and permission.
     *
     * @return false when the peer could not be reached or refused them; it is then inactive
     * @throws NotFoundException for an unknown peer
     */
    public boolean fullSync(String serverName) {
        FederationServer server = serversService.findServer(serverName)
                .orElseThrow(() -> new NotFoundException("Federation server '" + serverName + "' not found"));
        List<SyncChange> changes = new ArrayList<>();
        usersService.findAllAnonymous(false).forEach(user -> changes.add(upsert(SyncService.USER, user.getUsername(), user)));
        groupsService.exportGroups().forEach(group -> changes.add(upsert(SyncService.GROUP, group.getName(), group)));
        permissionsService.findAll().forEach(permission -> changes.add(upsert(SyncService.PERMISSION, permission.getName(), permission)));
        boolean sent = send(server, changes);
        serversService.save(server.toBuilder().active(sent).build());
        return sent;
    }

    /**
     * @throws NotFoundException for an unknown peer
     */
    public void deleteServer(String serverName) {
        if (!serversService.delete(serverName)) {
            throw new NotFoundException("Federation server '" + serverName + "' not found");
        }
        peerTokens.remove(serverName);
    }

    /**
     * Replaces the service-id mapping (the ids of the services federated with this server) as a
     * whole.
     *
     * @throws IllegalArgumentException for an id that is not {@code <type>@<instance id>}
     */
    public void replaceServiceIdMapping(List<String> serviceIds) {
        addNewServiceIdMapping(serviceIds, true);
    }

    /**
     * Adds the ids to the service-id mapping; with replace, instead of the ids mapped before.
     *
     * @throws IllegalArgumentException for an id that is not {@code <type>@<instance id>}
     */
    public synchronized void addNewServiceIdMapping(List<String> serviceIds, boolean replace) {
        List<String> ids = serviceIds.stream().map(id -> ServiceId.fromFormattedName(StringUtils.trimToEmpty(id)).getFormattedName()).toList();
        if (replace) {
            serviceIdMapping.clear();
        }
        serviceIdMapping.addAll(ids);
        log.info("Service-id mapping: {}", serviceIdMapping);
    }

    /**
     * Removes the id from the service-id mapping, if there.
     */
    public void deleteServiceIdMapping(String serviceId) {
        serviceIdMapping.remove(serviceId);
    }

    private static SyncChange upsert(String entityType, String name, Object entity) {
        return new SyncChange(entityType, SyncService.UPSERT, name, EntityJson.MAPPER.valueToTree(entity));
    }

    private boolean send(FederationServer server, List<SyncChange> changes) {
        try {
            String body = EntityJson.MAPPER.writeValueAsString(changes);
            HttpResponse<String> response = post(server, body, token(server, false));
            if (response.statusCode() == 401) {
                response = post(server, body, token(server, true));
            }
            if (response.statusCode() / 100 != 2) {
                log.warn("Federation server {} refused the changes: {} {}", server.getName(), response.statusCode(), response.body());
                return false;
            }
            log.info("Sent {} changes to federation server {}", changes.size(), server.getName());
            return true;
        } catch (IOException | IllegalStateException e) {
            log.warn("Could not send the changes to federation server {}: {}", server.getName(), e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private HttpResponse<String> post(FederationServer server, String body, String token) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.getUrl() + API + "/v1/system/federation/sync"))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A service token of the peer, got by joining it with the join key.
     */
    private String token(FederationServer server, boolean renew) throws IOException, InterruptedException {
        if (!renew && peerTokens.containsKey(server.getName())) {
            return peerTokens.get(server.getName());
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.getUrl() + API + "/v1/registry/join"))
                .timeout(TIMEOUT)
                .header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString(joinRequest()))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 201) {
            throw new IllegalStateException("the peer refused to be joined (" + response.statusCode() + "); do both have the same join key?");
        }
        String token = EntityJson.MAPPER.readTree(response.body()).path("access_token").asText();
        peerTokens.put(server.getName(), token);
        return token;
    }

    private String joinRequest() {
        try {
            SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().subject(home.getServiceId()).build());
            jwt.sign(new MACSigner(HexFormat.of().parseHex(home.getJoinKey())));
            return jwt.serialize();
        } catch (JOSEException e) {
            throw new IllegalStateException("Could not sign the join request", e);
        }
    }
}
