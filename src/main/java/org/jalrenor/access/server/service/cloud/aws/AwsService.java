/*
 * Keeps a map from lower-cased user name to role ARN, which starts empty and is filled only
 * through setUserIamRole, and reads it in reverse to authenticate. Authentication runs in order:
 * the presigned URL's query is checked and replayed against STS, the ARN is read from the XML
 * answer, rewritten from an assumed-role ARN into a role ARN, and looked up in the map. Failures
 * up to the STS answer raise AwsServiceException; failures about the caller raise
 * AwsInternalAuthenticationException.
 */
package org.jalrenor.access.server.service.cloud.aws;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.exception.AwsInternalAuthenticationException;
import org.jalrenor.access.server.service.auth.exception.AwsServiceException;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenServiceImpl;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.token.TokenResponseModelMapper;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Users' AWS IAM roles, kept in memory (one user per role), and the login of an AWS role: the
 * caller sends a URL presigned for the AWS STS action GetCallerIdentity; its query is sent to the
 * STS of the setting {@value #STS_URL_SETTING}, whose answer names the caller's assumed role; the
 * user of that role is logged in, and may exchange the login for a token.
 */
@Slf4j
@Service
public class AwsService {

    /**
     * Read from the Spring Environment on every authentication, so a changed value applies to the
     * next login.
     */
    public static final String STS_URL_SETTING = "access.aws.sts-url";
    /**
     * Used only when the setting is absent.
     */
    private static final String DEFAULT_STS_URL = "https://sts.amazonaws.com";
    /**
     * Limits both connecting (on the client) and each whole STS request; a timeout arrives as an
     * IOException and is reported as STS not reached.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * Groups: 1 partition (aws or aws-us-gov), 2 twelve-digit account, 3 role name. The session
     * name after the last slash must be present but is dropped.
     */
    private static final Pattern ASSUMED_ROLE = Pattern.compile("^arn:(aws(?:-us-gov)?):sts::(\\d{12}):assumed-role/([^/]+)/.+$");

    /**
     * Role ARN by lower-cased user name.
     */
    private final Map<String, String> roles = new ConcurrentHashMap<>();
    private final UsersService usersService;
    private final TokenService tokenService;
    private final InternalAccessHome home;
    private final Environment environment;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /**
     * Spring injects a lazy proxy for TokenService, so that bean is resolved only when
     * tokenExchange first uses it.
     */
    public AwsService(UsersService usersService, @Lazy TokenService tokenService, InternalAccessHome home, Environment environment) {
        this.usersService = usersService;
        this.tokenService = tokenService;
        this.home = home;
        this.environment = environment;
    }

    public boolean hasUserIamRole(String username) {
        // A null name answers false rather than throwing; others are compared in the same
        // lower-trimmed form they are stored in.
        return username != null && roles.containsKey(UsersUtil.lowerTrimUsername(username));
    }

    /**
     * @throws NotFoundException when the user has no role
     */
    public String getUserIamRole(String username) {
        // A null name ends in the same NotFoundException as a name without a role.
        String role = username == null ? null : roles.get(UsersUtil.lowerTrimUsername(username));
        if (role == null) {
            throw new NotFoundException("No IAM role is set for user " + username);
        }
        return role;
    }

    /**
     * @throws NotFoundException when there is no such user
     * @throws ClientErrorException (409) when the role is another user's
     */
    public synchronized void setUserIamRole(String username, String iamRole) {
        // The key is derived from the stored user's name rather than from the argument as typed.
        User user = usersService.findOptionalUser(username).orElseThrow(() -> new NotFoundException("User " + username + " does not exist"));
        String name = UsersUtil.lowerTrimUsername(user.getUsername());
        // Together with synchronized, this check-then-put keeps each role on at most one user;
        // setting a user's own role again, or replacing it, passes.
        if (roles.entrySet().stream().anyMatch(entry -> entry.getValue().equals(iamRole) && !entry.getKey().equals(name))) {
            throw new ClientErrorException("IAM role " + iamRole + " is set for another user", Response.Status.CONFLICT);
        }
        roles.put(name, iamRole);
    }

    /**
     * @throws NotFoundException when the user has no role
     */
    public void removeUserIamRole(String username) {
        // remove answers null when there is no entry, so a missing role and a null name both end
        // in NotFoundException.
        if (username == null || roles.remove(UsersUtil.lowerTrimUsername(username)) == null) {
            throw new NotFoundException("No IAM role is set for user " + username);
        }
    }

    /**
     * A token of the user, with the user scope.
     *
     * @param expiresIn seconds, or null for the default lifetime
     */
    public TokenResponseModel tokenExchange(String username, Long expiresIn, String description) {
        // The subject comes from home for the name as given, the scope is only the user scope, and
        // the token type is Bearer; a null expiresIn is passed on for the default lifetime.
        return TokenResponseModelMapper.MAPPER.fromCreatedSignedToken(tokenService.createToken(TokenSpec.create()
                .subject(home.getUserSubject(username))
                .scope(List.of(TokenServiceImpl.USER_SCOPE))
                .expiresIn(expiresIn)
                .description(description)), "Bearer");
    }

    /**
     * The user whose role made the request presigned for STS GetCallerIdentity.
     *
     * @param presignedUrl the presigned URL (its query is what counts)
     * @throws AwsServiceException when the request is not GetCallerIdentity or STS refuses it
     * @throws AwsInternalAuthenticationException when the caller is no assumed role of a user
     */
    public Principal authenticate(String presignedUrl) {
        String callerArn = getCallerIdentity(presignedUrl);
        Matcher assumedRole = ASSUMED_ROLE.matcher(callerArn);
        if (!assumedRole.matches()) {
            throw new AwsInternalAuthenticationException("The AWS caller is not an assumed role: " + callerArn);
        }
        // Rebuilds the form setUserIamRole must have stored:
        // arn:aws:sts::123456789012:assumed-role/Dev/s1 becomes
        // arn:aws:iam::123456789012:role/Dev.
        String roleArn = "arn:" + assumedRole.group(1) + ":iam::" + assumedRole.group(2) + ":role/" + assumedRole.group(3);
        // Reverse lookup by exact string equality; because the setter keeps roles unique,
        // findFirst meets at most one entry.
        String username = roles.entrySet().stream().filter(entry -> entry.getValue().equals(roleArn))
                .map(Map.Entry::getKey).findFirst()
                .orElseThrow(() -> new AwsInternalAuthenticationException("No user has the IAM role " + roleArn));
        // The map can outlive the user, so the user is looked up again.
        User user = usersService.findOptionalUser(username)
                .orElseThrow(() -> new AwsInternalAuthenticationException("The user of IAM role " + roleArn + " no longer exists"));
        // Only DISABLED is refused; every other status logs in.
        if (user.getStatus() == UserStatus.DISABLED) {
            throw new AwsInternalAuthenticationException("The user of IAM role " + roleArn + " is disabled");
        }
        return new UserPrincipal(user);
    }

    private String getCallerIdentity(String presignedUrl) {
        String query;
        try {
            // Only the raw, still-encoded query is kept and forwarded unchanged, since STS checks
            // the signature over it; the given URL's scheme, host and path are ignored.
            query = URI.create(presignedUrl.trim()).getRawQuery();
        } catch (IllegalArgumentException e) {
            throw new AwsServiceException("Not a presigned URL");
        }
        // Each parameter is decoded as a whole before comparing, so Action=GetCallerIdentity and
        // Action%3DGetCallerIdentity both pass; a URL without a query fails here.
        boolean callerIdentity = query != null && Arrays.stream(query.split("&"))
                .anyMatch(parameter -> "Action=GetCallerIdentity".equals(URLDecoder.decode(parameter, StandardCharsets.UTF_8)));
        if (!callerIdentity) {
            throw new AwsServiceException("Not a presigned GetCallerIdentity request");
        }
        String stsUrl = StringUtils.removeEnd(environment.getProperty(STS_URL_SETTING, DEFAULT_STS_URL), "/");
        HttpResponse<byte[]> response;
        try {
            response = httpClient.send(HttpRequest.newBuilder(URI.create(stsUrl + "/?" + query)).timeout(TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new AwsServiceException("AWS STS not reached: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an
            // AwsServiceException.
            Thread.currentThread().interrupt();
            throw new AwsServiceException("Interrupted");
        }
        if (response.statusCode() != 200) {
            // The STS body goes only to the debug log; the thrown message carries just the status.
            log.debug("AWS STS refused GetCallerIdentity: {} {}", response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
            throw new AwsServiceException("AWS STS refused the request (" + response.statusCode() + ")");
        }
        String arn = readArn(response.body());
        // A null here covers both a missing Arn element and an Arn element with blank text.
        if (arn == null) {
            throw new AwsServiceException("AWS STS answered no caller");
        }
        return arn;
    }

    private static String readArn(byte[] body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A body with a DOCTYPE is rejected by the parser and, like any unparsable body, ends
            // in the no-caller exception.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setNamespaceAware(true);
            // The wildcard namespace finds Arn whatever namespace the answer declares; only the
            // first match is read.
            NodeList arn = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getElementsByTagNameNS("*", "Arn");
            return arn.getLength() == 0 ? null : StringUtils.trimToNull(arn.item(0).getTextContent());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new AwsServiceException("AWS STS answered no caller");
        }
    }
}
