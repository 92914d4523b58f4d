package org.jalrenor.access.server.service.oidc;

import lombok.Builder;
import lombok.Value;

/**
 * A request to exchange an OIDC provider's ID token (subjectToken) for an access token. The CI
 * fields (jobId, runId, repo, revision, branch) are recorded in the token's description.
 */
@Value
@Builder
public class OIDCTokenExchangeModel {
    String grantType;
    String subjectTokenType;
    String subjectToken;
    String providerName;
    String projectKey;
    String applicationKey;
    String identityMappingName;
    boolean includeReferenceToken;
    String providerType;
    String jobId;
    String runId;
    String repo;
    String revision;
    String branch;
}
