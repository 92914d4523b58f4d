/*
 * Turns three kinds of user input into the response the UI shows for a logged-in user: an
 * authenticated login user, a stored user resource, or a transient username with groups. Each
 * method first takes the base response from LoginUserMapper. It then resolves granted authorities,
 * asks the permissions service only about MANAGE and WRITE, checks admin rights on the default
 * project, and writes these results into a copy through toBuilder. The configuration's
 * password-encryption policy and the realm decide whether the UI must ask the user to unlock their
 * profile.
 */
package org.jalrenor.access.server.rest.resource.auth;

import io.vavr.control.Try;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.rest.user.UiLoggedInUserResponse;
import org.jalrenor.access.server.rest.resource.ui.user.UserGroupInUserResponse;
import org.jalrenor.access.server.rest.resource.ui.user.UserResponse;
import org.jalrenor.access.server.security.authentication.GrantedAuthoritiesResolver;
import org.jalrenor.access.server.security.authentication.GrantedAuthorityRole;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.multifactor.MultiFactorAuthenticationService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.permission.LegacyPermissionsService;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.user.UserMFAStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class UiUsersConverter {

    /**
     * Project whose admins, as a user or through any group, are reported as resources managers.
     */
    private static final String DEFAULT_PROJECT_KEY = "default";

    private final LoginUserMapper loginUserMapper;
    private final MultiFactorAuthenticationService mfaService;


    private final LegacyPermissionsService permissionsService;
    private final ProjectService projectService;
    private final GrantedAuthoritiesResolver authoritiesResolver;
    private final AccessInternalConfigurationService configurationService;


    @Autowired
    public UiUsersConverter(LoginUserMapper loginUserMapper,
                            MultiFactorAuthenticationService mfaService,
                            LegacyPermissionsService permissionsService, ProjectService projectService,
                            GrantedAuthoritiesResolver authoritiesResolver,
                            AccessInternalConfigurationService configurationService) {
        this.loginUserMapper = loginUserMapper;
        this.mfaService = mfaService;
        this.permissionsService = permissionsService;
        this.projectService = projectService;
        this.authoritiesResolver = authoritiesResolver;
        this.configurationService = configurationService;
    }

    /**
     * Authorities are resolved from the whole login user, unlike the other two methods, which
     * resolve them from group names only.
     */
    public UiLoggedInUserResponse toUiLoggedInUserResponse(LoginUser user) {
        UiLoggedInUserResponse userResponse = loginUserMapper.toUiLoggedInUserResponse(user);

        Set<GrantedAuthority> grantedAuthorities = authoritiesResolver.resolve(user);

        // Limiting the query to MANAGE and WRITE means the returned set can only drive canManage
        // and canDeploy.
        Set<Action> permissionActions = permissionsService.hasPermissionActionByGroupNamesOrUser(user.getGroups(), user.getUsername(),
                Set.of(Action.MANAGE, Action.WRITE));

        String passwordEncryptionPolicy = configurationService.getConfiguration().getSecurity().getAuthentication().getPasswordEncryption();
        // True when the user's internal password is enabled; otherwise true only if the policy is
        // not "unsupported" (case-insensitively) and the realm is LDAP, JIRA or CROWD. Example:
        // password disabled, policy "SUPPORTED", realm LDAP gives true; the same user with a null
        // realm gives false. A null policy also passes, since equalsIgnoreCase(null) is false.
        boolean requiredProfileUnlock =
                !user.isDisabledPassword() || (!"unsupported".equalsIgnoreCase(passwordEncryptionPolicy) && user.getRealm() != null && BASIC_EXTERNAL.contains(user.getRealm()));

        return userResponse.toBuilder()
                .admin(grantedAuthorities.contains(GrantedAuthorityRole.ROLE_ADMIN))
                .mfaStatus(getMfaStatus(user))
                .policyManager(grantedAuthorities.contains(GrantedAuthorityRole.POLICY_MANAGER))
                .policyViewer(grantedAuthorities.contains(GrantedAuthorityRole.POLICY_VIEWER))
                .reportsManager(grantedAuthorities.contains(GrantedAuthorityRole.REPORTS_MANAGER))
                .watchManager(grantedAuthorities.contains(GrantedAuthorityRole.WATCH_MANAGER))
                .resourcesManager(projectService.isUserProjectAdmin(DEFAULT_PROJECT_KEY, userResponse.getName())
                        || user.getGroups().stream().anyMatch(g -> projectService.isGroupProjectAdmin(DEFAULT_PROJECT_KEY, g)))
                .requireProfileUnlock(requiredProfileUnlock)
                .canManage(permissionActions.contains(Action.MANAGE))
                .canDeploy(permissionActions.contains(Action.WRITE))
                .build();
    }

    /**
     * Merges the mapper's flags with flags derived from the user's group names. Each role flag is
     * true if either source grants it, the caller's additional groups are added to the group set,
     * and the user is always marked as existing in the database.
     */
    public UiLoggedInUserResponse toUiUserResponse(UserResponse user, Set<String> additionalGroups) {
        UiLoggedInUserResponse userResponse = loginUserMapper.toUiUserResponse(user, additionalGroups);

        List<String> userGroupNames = user.getGroups().stream().map(UserGroupInUserResponse::getName).toList();
        Set<GrantedAuthority> grantedAuthorities = authoritiesResolver.resolve(userGroupNames);

        Set<Action> permissionActions = permissionsService.hasPermissionActionByGroupNamesOrUser(userGroupNames, user.getUsername(),
                Set.of(Action.MANAGE, Action.WRITE));

        String passwordEncryptionPolicy = configurationService.getConfiguration().getSecurity().getAuthentication().getPasswordEncryption();
        // && binds tighter than ||, so this reads as (policy is exactly "supported" or "required",
        // and the realm is LDAP, JIRA or CROWD) or the internal password is enabled. The match is
        // case-sensitive here, so "Supported" fails the first part.
        boolean requiredProfileUnlock =
                (passwordEncryptionPolicy.equals("supported") || passwordEncryptionPolicy.equals("required")) && user.getRealm() != null && BASIC_EXTERNAL.contains(user.getRealm()) || !user.isInternalPasswordDisabled();

        return userResponse.toBuilder()
                .admin(userResponse.isAdmin() || grantedAuthorities.contains(GrantedAuthorityRole.ROLE_ADMIN))
                .groups(Stream.concat(userGroupNames.stream(), additionalGroups.stream()).collect(Collectors.toSet()))
                .canManage(permissionActions.contains(Action.MANAGE))
                .canDeploy(permissionActions.contains(Action.WRITE))
                .resourcesManager(projectService.isUserProjectAdmin(DEFAULT_PROJECT_KEY, userResponse.getName())
                        || userGroupNames.stream().anyMatch(g -> projectService.isGroupProjectAdmin(DEFAULT_PROJECT_KEY, g)))
                .watchManager(user.isWatchManager() || grantedAuthorities.contains(GrantedAuthorityRole.WATCH_MANAGER))
                .policyViewer(user.isPolicyViewer() || grantedAuthorities.contains(GrantedAuthorityRole.POLICY_VIEWER))
                .policyManager(user.isPolicyManager() || grantedAuthorities.contains(GrantedAuthorityRole.POLICY_MANAGER))
                .reportsManager(user.isReportsManager() || grantedAuthorities.contains(GrantedAuthorityRole.REPORTS_MANAGER))
                .requireProfileUnlock(requiredProfileUnlock)
                .existsInDB(true)
                .build();
    }

    /**
     * For users with no database record: authorities come only from the given groups, the profile
     * and database flags are fixed to false, and resources-manager status is checked through
     * groups only, with no per-user lookup.
     */
    public UiLoggedInUserResponse toUiTransientUserResponse(String username, Set<String> groups) {
        UiLoggedInUserResponse userResponse = loginUserMapper.toUiTransientUserResponse(username);

        Set<GrantedAuthority> grantedAuthorities = authoritiesResolver.resolve(groups);
        boolean isAdmin = grantedAuthorities.contains(GrantedAuthorityRole.ROLE_ADMIN);

        // Admins get both actions without querying the permissions service; everyone else gets
        // only what the service grants.
        Set<Action> permissionActions = isAdmin ? Set.of(Action.MANAGE, Action.WRITE) :
                permissionsService.hasPermissionActionByGroupNamesOrUser(groups, username,
                        Set.of(Action.MANAGE, Action.WRITE));

        return userResponse.toBuilder()
                .admin(isAdmin)
                .existsInDB(false)
                .disableUIAccess(false)
                .profileUpdatable(false)
                .requireProfilePassword(false)
                .groups(groups)
                .policyManager(grantedAuthorities.contains(GrantedAuthorityRole.POLICY_MANAGER))
                .policyViewer(grantedAuthorities.contains(GrantedAuthorityRole.POLICY_VIEWER))
                .reportsManager(grantedAuthorities.contains(GrantedAuthorityRole.REPORTS_MANAGER))
                .watchManager(grantedAuthorities.contains(GrantedAuthorityRole.WATCH_MANAGER))
                .resourcesManager(groups.stream().anyMatch(group -> projectService.isGroupProjectAdmin(DEFAULT_PROJECT_KEY, group)))
                .canManage(permissionActions.contains(Action.MANAGE))
                .canDeploy(permissionActions.contains(Action.WRITE))
                .requireProfileUnlock(false)
                .build();
    }

    /**
     * Any failure in the MFA lookup is logged at debug level and yields NONE, so a failing MFA
     * service never fails the login response.
     */
    private UserMFAStatus getMfaStatus(LoginUser user) {
        return Try.of(() -> mfaService.resolveUserStatusAnonymous(user.getUsername()))
                .onFailure(e -> log.debug("Could not resolve MFA status for user `{}`", user.getUsername(), e))
                .getOrElse(UserMFAStatus.NONE);
    }

    /**
     * Realms whose users may still need a profile unlock when their internal password is disabled;
     * the set is immutable and shared by both unlock checks.
     */
    private static final Set<Realm> BASIC_EXTERNAL = Set.of(Realm.LDAP, Realm.JIRA, Realm.CROWD);
}
