/*
 * Exercises IAM role assignment and token issuance for AWS callers. An STS server is started once
 * for the class with two registered key pairs, and each test points the server's STS URL setting
 * at it. signedBy builds an Authorization header that holds a GetCallerIdentity URL presigned by
 * the AWS SDK. The tests check that the role's owner gets a token, that wrong keys or a role
 * nobody holds are refused, and that callers without such a header are turned away. After each
 * test the setting is removed and aws-rita's role is deleted.
 */
package org.jalrenor.access.server.rest.resource.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.util.SdkHttpUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.AccessServerTestBase;
import org.jalrenor.access.server.service.cloud.aws.AwsService;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.stubs.aws.AwsStsStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * IAM roles of users, and their tokens for a request presigned for AWS STS GetCallerIdentity
 * (signed here by the AWS SDK), checked by an STS stand-in.
 */
class AwsResourceTest extends AccessServerTestBase {

    /**
     * The account and role name match the assumed-role ARN of the first identity in startSts. The
     * tests expect calls signed with that key pair to resolve to the user who holds this role.
     */
    private static final String ROLE = "arn:aws:iam::123456789012:role/aws-reader";
    private static final String SETTING = "aws-sts";

    private static AwsStsStandIn sts;

    @Autowired
    private ConfigurableEnvironment environment;
    @Autowired
    private TokenService tokenService;
    @Autowired
    private InternalAccessHome home;

    private String[] admin;

    @BeforeAll
    static void startSts() throws Exception {
        sts = new AwsStsStandIn(0);
        sts.addIdentity("AKIAA17READER0000001", "aws-secret", "arn:aws:sts::123456789012:assumed-role/aws-reader/build-7");
        sts.addIdentity("AKIAA17OTHER00000001", "aws-other", "arn:aws:sts::123456789012:assumed-role/aws-other/build-8");
        sts.start();
    }

    @AfterAll
    static void stopSts() {
        sts.stop();
    }

    @BeforeEach
    void pointAtTheStandIn() throws Exception {
        // addFirst gives this source priority over the others, so the service reads the STS URL
        // started here. It is registered under SETTING so that restore can remove exactly this
        // source.
        environment.getPropertySources().addFirst(new MapPropertySource(SETTING, Map.of(AwsService.STS_URL_SETTING, sts.getUrl())));
        admin = bearer(tokenOf("admin", "password", "{}"));
        createUser("aws-rita", "Rita-pass1");
        createUser("aws-nora", "Nora-pass1");
    }

    @AfterEach
    void restore() throws Exception {
        environment.getPropertySources().remove(SETTING);
        // Clears any role set during the test so that a later test can give ROLE to aws-rita again
        // without a 409. The status is ignored because some tests never set a role.
        call("DELETE", "/v1/aws/iam_role/aws-rita", null, admin);
    }

    private String[] signedBy(String accessKey, String secretKey) {
        DefaultRequest<Void> request = new DefaultRequest<>("sts");
        request.setHttpMethod(HttpMethodName.GET);
        request.setEndpoint(URI.create(sts.getUrl()));
        request.setResourcePath("/");
        request.addParameter("Action", "GetCallerIdentity");
        request.addParameter("Version", "2011-06-15");
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("sts");
        signer.setRegionName("us-east-1");
        // Presigning puts the SigV4 signature, credential and a 60-second expiry into query
        // parameters instead of headers, so the whole proof fits in one URL.
        signer.presignRequest(request, new BasicAWSCredentials(accessKey, secretKey), new Date(System.currentTimeMillis() + 60_000));
        // The header holds the STS URL with those signed parameters behind the AWS-STS scheme. A
        // different secret yields a different signature, which the token test expects to be
        // refused with 401.
        return new String[]{"Authorization", "AWS-STS " + sts.getUrl() + "/?" + SdkHttpUtils.encodeParameters(request)};
    }

    @Test
    void keepsAUsersRole() throws Exception {
        assertEquals(204, call("PUT", "/v1/aws/iam_role", "{\"username\":\"aws-rita\",\"iam_role\":\"" + ROLE + "\"}", admin).status());
        assertEquals(ROLE, call("GET", "/v1/aws/iam_role/aws-rita", null, admin).json().get("iam_role").asText());
        // ROLE already belongs to aws-rita, so giving it to a second user is a conflict.
        assertEquals(409, call("PUT", "/v1/aws/iam_role", "{\"username\":\"aws-nora\",\"iam_role\":\"" + ROLE + "\"}", admin).status());
        // This ARN is expected to be rejected as bad input rather than as a conflict.
        assertEquals(400, call("PUT", "/v1/aws/iam_role", "{\"username\":\"aws-nora\",\"iam_role\":\"arn:aws:iam::1:role/x\"}", admin).status());
        assertEquals(404, call("PUT", "/v1/aws/iam_role", "{\"username\":\"aws-nobody\",\"iam_role\":\"" + ROLE + "\"}", admin).status());
        // Reading roles is admin-only, even for the user the role belongs to.
        assertEquals(403, call("GET", "/v1/aws/iam_role/aws-rita", null, bearer(tokenOf("aws-rita", "Rita-pass1", "{}"))).status());

        assertEquals(204, call("DELETE", "/v1/aws/iam_role/aws-rita", null, admin).status());
        assertEquals(404, call("GET", "/v1/aws/iam_role/aws-rita", null, admin).status());
    }

    @Test
    void givesTheUserOfTheRoleAToken() throws Exception {
        call("PUT", "/v1/aws/iam_role", "{\"username\":\"aws-rita\",\"iam_role\":\"" + ROLE + "\"}", admin);
        // No bearer token is sent. The caller is identified only by the presigned request.
        Answer token = call("POST", "/v1/aws/token", "{\"expires_in\":600,\"description\":\"ci\"}", signedBy("AKIAA17READER0000001", "aws-secret"));
        assertEquals(200, token.status(), token.body());
        JsonNode body = token.json();
        assertEquals("aws-rita", body.get("username").asText());
        assertEquals(600, body.get("expires_in").asLong());
        assertEquals("ci", call("GET", "/v1/tokens/me", null, bearer(body.get("access_token").asText())).json().get("description").asText());

        // 600 seconds was accepted above, while 50000 is expected to exceed the allowed lifetime.
        assertEquals(400, call("POST", "/v1/aws/token", "{\"expires_in\":50000}", signedBy("AKIAA17READER0000001", "aws-secret")).status());
        assertEquals(401, call("POST", "/v1/aws/token", "{}", signedBy("AKIAA17READER0000001", "wrong")).status());
        // The signature is valid, but the identity's ARN names a role that no user holds.
        assertEquals(401, call("POST", "/v1/aws/token", "{}", signedBy("AKIAA17OTHER00000001", "aws-other")).status());
    }

    @Test
    void refusesAnonymousAndUsersWithoutARole() throws Exception {
        assertEquals(403, call("POST", "/v1/aws/token", "{}", bearer(tokenOf("aws-nora", "Nora-pass1", "{}"))).status());
        // Built directly through TokenService because tokenOf needs a password. The subject names
        // the anonymous user under this server's service id.
        String anonymous = tokenService.createToken(TokenSpec.create().subject(home.getServiceId() + "/users/anonymous")
                .scope(List.of("applied-permissions/user"))).getAccessToken().getTokenValue();
        // The anonymous user is refused as bad input, and a request with no Authorization header
        // at all gets 401.
        assertEquals(400, call("POST", "/v1/aws/token", "{}", bearer(anonymous)).status());
        assertEquals(401, call("POST", "/v1/aws/token", "{}").status());
    }
}
