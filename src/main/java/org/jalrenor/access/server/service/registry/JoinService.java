package org.jalrenor.access.server.service.registry;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.db.entity.DbNode;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.db.AccessNodesStorage;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.token.TokenStore;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.token.JwtToken;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

/**
 * Lets a service join this server: its request is a JWT signed (HS256) with the join key, whose
 * subject is the service's id, and it gets a service token with the admin scope that does not
 * expire.
 * <p>
 * Each join is recorded as a node of the topology (the join request's optional claims: node_id,
 * else the instance id of the service id; ip; version; revision; endpoints, a list of port,
 * secure and paths); a router joins as the router of its node.
 */
@Slf4j
@Service
public class JoinService {

    private static final ObjectMapper ENDPOINTS_READER = new ObjectMapper();

    private final InternalAccessHome home;
    private final TokenService tokenService;
    private final TokenStore tokenStore;
    private final AccessNodesStorage nodesStorage;

    public JoinService(InternalAccessHome home, TokenService tokenService, TokenStore tokenStore, AccessNodesStorage nodesStorage) {
        this.home = home;
        this.tokenService = tokenService;
        this.tokenStore = tokenStore;
        this.nodesStorage = nodesStorage;
    }

    public JwtToken join(String joinRequest, String userAgent) {
        JWTClaimsSet claims = verifyJoinRequest(joinRequest);
        String serviceId = claims.getSubject();
        recordNode(claims, false);
        log.info("Service {} joined ({})", serviceId, userAgent);
        return createServiceToken(serviceId);
    }

    /**
     * As {@link #join}; with override, the router's earlier tokens are revoked.
     */
    public JwtToken joinRouter(String joinRequest, String userAgent, boolean override) {
        JWTClaimsSet claims = verifyJoinRequest(joinRequest);
        String serviceId = claims.getSubject();
        recordNode(claims, true);
        if (override) {
            tokenStore.findAll().stream().filter(token -> serviceId.equals(token.getSubject())).toList()
                    .forEach(token -> tokenStore.remove(token.getId()));
        }
        log.info("Router {} joined ({})", serviceId, userAgent);
        return createServiceToken(serviceId);
    }

    private JwtToken createServiceToken(String serviceId) {
        return tokenService.createToken(TokenSpec.create()
                .subject(serviceId)
                .scope(List.of(AuthenticationService.ADMIN_SCOPE))
                .expiresIn(0L)).getAccessToken();
    }

    /**
     * A service id that is not {@code <type>@<instance id>} joins, but is no node.
     *
     * @throws BadRequestException for a claim that does not read
     */
    private void recordNode(JWTClaimsSet claims, boolean router) {
        ServiceId serviceId;
        try {
            serviceId = ServiceId.fromFormattedName(claims.getSubject());
        } catch (IllegalArgumentException e) {
            log.debug("{} is no node: {}", claims.getSubject(), e.getMessage());
            return;
        }
        try {
            List<ServiceNode.Endpoint> endpoints = claims.getClaim("endpoints") == null ? List.of()
                    : ENDPOINTS_READER.convertValue(claims.getClaim("endpoints"), new TypeReference<>() {
                    });
            long now = ClockUtils.epochMillis();
            nodesStorage.save(DbNode.builder()
                    .id(StringUtils.defaultIfBlank(claims.getStringClaim("node_id"), serviceId.getInstanceId()))
                    .serviceId(serviceId.getFormattedName())
                    .router(router)
                    .ip(claims.getStringClaim("ip"))
                    .version(claims.getStringClaim("version"))
                    .revision(claims.getStringClaim("revision"))
                    .created(now)
                    .lastUpdated(now)
                    .endpoints(endpoints)
                    .build());
        } catch (ParseException | IllegalArgumentException e) {
            throw new BadRequestException("Invalid node in the join request: " + e.getMessage());
        }
    }

    private JWTClaimsSet verifyJoinRequest(String joinRequest) {
        try {
            SignedJWT jwt = SignedJWT.parse(StringUtils.trimToEmpty(joinRequest));
            boolean signed = JWSAlgorithm.HS256.equals(jwt.getHeader().getAlgorithm())
                    && jwt.verify(new MACVerifier(HexFormat.of().parseHex(home.getJoinKey())));
            String serviceId = jwt.getJWTClaimsSet().getSubject();
            Date expiration = jwt.getJWTClaimsSet().getExpirationTime();
            boolean expired = expiration != null && expiration.getTime() < ClockUtils.epochMillis();
            if (!signed || expired || StringUtils.isBlank(serviceId) || !serviceId.contains("@") || serviceId.contains("/")) {
                throw new UnauthorizedException("Invalid join request");
            }
            return jwt.getJWTClaimsSet();
        } catch (ParseException | JOSEException e) {
            throw new UnauthorizedException("Invalid join request");
        }
    }
}
