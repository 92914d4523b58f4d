package org.jalrenor.access.server.service.registry;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.HexFormat;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.token.TokenStore;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.token.JwtToken;
import org.springframework.stereotype.Service;

/**
 * Lets a service join this server: its request is a JWT signed (HS256) with the join key, whose
 * subject is the service's id, and it gets a service token with the admin scope that does not
 * expire.
 */
@Slf4j
@Service
public class JoinService {

    private final InternalAccessHome home;
    private final TokenService tokenService;
    private final TokenStore tokenStore;

    public JoinService(InternalAccessHome home, TokenService tokenService, TokenStore tokenStore) {
        this.home = home;
        this.tokenService = tokenService;
        this.tokenStore = tokenStore;
    }

    public JwtToken join(String joinRequest, String userAgent) {
        String serviceId = verifyJoinRequest(joinRequest);
        log.info("Service {} joined ({})", serviceId, userAgent);
        return createServiceToken(serviceId);
    }

    /**
     * As {@link #join}; with override, the router's earlier tokens are revoked.
     */
    public JwtToken joinRouter(String joinRequest, String userAgent, boolean override) {
        String serviceId = verifyJoinRequest(joinRequest);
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

    private String verifyJoinRequest(String joinRequest) {
        try {
            SignedJWT jwt = SignedJWT.parse(StringUtils.trimToEmpty(joinRequest));
            boolean signed = JWSAlgorithm.HS256.equals(jwt.getHeader().getAlgorithm())
                    && jwt.verify(new MACVerifier(HexFormat.of().parseHex(home.getJoinKey())));
            String serviceId = jwt.getJWTClaimsSet().getSubject();
            if (!signed || StringUtils.isBlank(serviceId) || !serviceId.contains("@") || serviceId.contains("/")) {
                throw new UnauthorizedException("Invalid join request");
            }
            return serviceId;
        } catch (ParseException | JOSEException e) {
            throw new UnauthorizedException("Invalid join request");
        }
    }
}
