/*
 * Turns incoming SCIM user requests, both PATCH operation lists and full PUT bodies, into a
 * ScimUpdateUserRequest built against the stored User. For PATCH, each operation is paired with
 * the first injected UserOperation whose match accepts it, and every matched operation writes into
 * one shared builder. A configuration flag decides whether unmatched operations abort the request.
 * For PUT, the username must stay the same and status is always set from the body. Emails are
 * converted through the mapper and applied as a replace, and the realm is filled in before the
 * request is built.
 */
package org.jalrenor.access.server.rest.resource.scim;

import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.rest.resource.scim.utils.ScimUtils;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.ScimServiceImpl;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;
import org.jalrenor.access.server.service.scim.ScimUserMapper;
import org.jalrenor.access.server.service.scim.errors.ScimBadRequestException;
import org.jalrenor.access.server.service.scim.models.ScimPatchModel;
import org.jalrenor.access.server.service.scim.models.ScimUserCreateModel;
import org.jalrenor.access.server.service.scim.models.ScimUserEmail;
import org.jalrenor.access.server.service.scim.operations.ChangeOrRemoveEmail;
import org.jalrenor.access.server.service.scim.operations.OperationUtil;
import org.jalrenor.access.server.service.scim.operations.UserOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ScimUserConverter {

    Logger log = LoggerFactory.getLogger(ScimUserConverter.class);
    /**
     * Injected patch handlers. When several of them match one operation, their order decides which
     * one runs, because only the first match is used.
     */
    private final List<UserOperation> userOperations;
    private final ScimUserMapper scimUserMapper;

    /**
     * Read on each PATCH call rather than once in the constructor, to get the
     * unsupported-operation flag.
     */
    private final InternalConfigurationServicePool configurationService;

    public ScimUserConverter(List<UserOperation> userOperations, ScimUserMapper scimUserMapper, InternalConfigurationServicePool configurationService) {
        this.userOperations = userOperations;
        this.scimUserMapper = scimUserMapper;
        this.configurationService = configurationService;
    }

    /**
     * Throws ScimBadRequestException when the operation list is null or empty. Otherwise each
     * supported operation is applied, with the stored user, to one builder whose result is
     * returned.
     */
    public Optional<ScimUpdateUserRequest> createUserUpdateRequestFromPatch(ScimPatchModel userPatchModel, User user) {
        log.debug("Creating user update request from PATCH request");
        if (CollectionUtils.isEmpty(userPatchModel.getOperations())) {
            log.debug("Invalid SCIM patch operation, operations is empty: {}", userPatchModel);
            throw new ScimBadRequestException("The patch operation doesn't contain operations.");
        }
        ScimUpdateUserRequest.ScimUpdateUserRequestBuilder scimUpdateUserRequestBuilder = ScimUpdateUserRequest.builder();

        // Keeps the request order of the operations. Each one is paired with its first matching
        // handler, or with an empty Optional when no handler matches it.
        List<Pair<ScimOperation, Optional<UserOperation>>> OperationsWithActions = userPatchModel.getOperations().stream().map(p -> Pair.of(p, userOperations.stream()
                .filter(a -> a.match(p))
                .findFirst())).toList();

        // The flag comes from the security.authentication.scim section of the current
        // configuration.
        boolean shouldFailOnInvalidOperation = ((AccessConfiguration) this.configurationService
                .getInternalConfigurationService()
                .getConfiguration())
                .getSecurity()
                .getAuthentication()
                .getScim()
                .getFailOnUnsupportedPatchOperation();

        List<Pair<ScimOperation, Optional<UserOperation>>> invalidOperations = OperationsWithActions.stream()
                .filter(p -> p.getRight().isEmpty())
                .toList();

        // Rejects when the flag is on and at least one operation is unmatched, or when no
        // operation matched at all, whatever the flag says. For example, with 3 operations of
        // which 1 is unmatched and the flag off, the request proceeds and the unmatched one is
        // only logged. With 2 operations that are both unmatched, it is rejected even with the
        // flag off. In both branches invalidOperations is non-empty, because the empty-list check
        // above guarantees at least one operation.
        if ((shouldFailOnInvalidOperation && !invalidOperations.isEmpty()) || OperationsWithActions.size() == invalidOperations.size()) {
            log.warn("Invalid SCIM patch operation: {}", invalidOperations);
            // The error is built from the first unmatched operation only.
            ScimServiceImpl.throwPatchOpNotSupported(invalidOperations.getFirst().getLeft());
        }

        // Operations run in request order against the same builder, so each action sees the
        // builder as the earlier actions left it. Unmatched operations reach here only when the
        // flag is off, and they are just logged.
        OperationsWithActions.forEach(p -> p.getRight().ifPresentOrElse(action -> action.apply(p.getLeft(), scimUpdateUserRequestBuilder, user),
                () -> log.debug("The operation '{}' is not supported on path '{}' with value '{}'", p.getLeft().getOp(), p.getLeft().getPath(), p.getLeft().getValue())));
        return Optional.ofNullable(scimUpdateUserRequestBuilder.build());
    }

    /**
     * Builds the update for a full PUT replace. The path username is authoritative.
     */
    public ScimUpdateUserRequest createUserUpdateRequest(String username, ScimUserCreateModel userModel, User user) {
        log.debug("Creating user update request from PUT request");
        // A blank userName in the body counts as unchanged, so only a non-blank, different name is
        // rejected. For example, with path "alice", a body userName of "" passes and "bob" fails.
        if (StringUtils.isNotBlank(userModel.getUserName()) && !userModel.getUserName().equals(username)) {
            log.warn("Change user name is not supported: '{}' to: '{}'", username, userModel.getUserName());
            throw new ScimBadRequestException("Change user name is not supported: '" + username + "' to: '" + userModel.getUserName() + "'");
        }
        UserStatus statusFromRequest = ScimUtils.getStatusFromRequest(userModel);
        // A matching status is only logged. The status is still set on the builder below.
        if (statusFromRequest.equals(user.getStatus())) {
            log.debug("User {} has 'status={}' attribute on both request and db", username, user.getStatus());
        }
        ScimUpdateUserRequest.ScimUpdateUserRequestBuilder scimUpdateUserRequestBuilder = ScimUpdateUserRequest.builder();
        scimUpdateUserRequestBuilder.status(statusFromRequest);
        log.debug("Update user {} with 'active={}' attribute", username, statusFromRequest.getName());
        // A body without emails still goes through the replace path, with an empty set instead of
        // null.
        Set<ScimUserCreateModel.ScimUserEmail> emails = Optional.ofNullable(userModel.getEmails()).orElse(Sets.newHashSet());
        ChangeOrRemoveEmail.patchEmailRegularFormat(convert(emails), user, scimUpdateUserRequestBuilder, "replace");
        // The realm is resolved after the email step, against the same builder and user.
        OperationUtil.handleRealm(scimUpdateUserRequestBuilder, user);
        return scimUpdateUserRequestBuilder.build();
    }

    /**
     * Maps each request email to the service email model. Mapped values that are equal collapse
     * into one entry, and the LinkedHashSet keeps the iteration order of the input set.
     */
    private Set<ScimUserEmail> convert(Set<ScimUserCreateModel.ScimUserEmail> userEmails) {
        Set<ScimUserEmail> result = new LinkedHashSet<>();
        userEmails.forEach(scimUserEmail -> result.add(scimUserMapper.toServiceEmails(scimUserEmail)));
        return result;
    }

}
