package org.jalrenor.access.server.service.user;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserSort;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.UserNotInvitedException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.security.policy.PasswordExpiryConverter;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.UserLoginDelayPolicy;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.mail.MailStandIn;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.ClockUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The users, kept in memory and keyed by lower-cased name, and their invitations.
 */
@Slf4j
@Service
public class UsersService {

    private static final String ANONYMOUS = "anonymous";
    private static final String BASIC_AUTH_WHITE_LISTED = "basicAuthWhiteListed";
    private static final String BLOCK_UI_VIEW = "blockUiView";
    private static final String SSH_PUBLIC_KEY = "sshPublicKey";
    private static final String WEBHOOK_PERMISSION_NAME = "internal:webhook";
    private static final String WEBHOOK_RESOURCE = "system";
    private static final Set<Action> WEBHOOK_ACTIONS = Set.of(Action.READ, Action.WRITE, Action.DELETE, Action.EXECUTE);
    /**
     * The custom-data key of the email that the user verified with the code sent to it.
     */
    public static final String VERIFIED_EMAIL = "verified_email";

    /**
     * An invitation: to complete the registration of a created user, or, with no username, to
     * register the invited email.
     */
    private record Invitation(String username, String email) {
    }

    /**
     * The code last sent to the user's email, to verify it.
     */
    private record EmailVerification(String email, int code) {
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Invitation> invitations = new ConcurrentHashMap<>();
    private final Map<String, EmailVerification> emailVerifications = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();
    private final HashEncoderService hashEncoderService;
    private final GroupsService groupsService;
    private final UserLoginDelayPolicy loginDelayPolicy;
    private final PasswordExpiryConverter passwordExpiryConverter;
    private final EncryptionWrapperService encryptionWrapperService;
    private final PermissionsService permissionsService;
    private final MailStandIn mailStandIn;
    private final AuthorizationService authorizationService;
    private final SecureRandom random = new SecureRandom();

    public UsersService(HashEncoderService hashEncoderService, @Lazy GroupsService groupsService, UserLoginDelayPolicy loginDelayPolicy,
                        @Lazy PasswordExpiryConverter passwordExpiryConverter, EncryptionWrapperService encryptionWrapperService,
                        @Lazy PermissionsService permissionsService, MailStandIn mailStandIn, @Lazy AuthorizationService authorizationService) {
        this.hashEncoderService = hashEncoderService;
        this.groupsService = groupsService;
        this.loginDelayPolicy = loginDelayPolicy;
        this.passwordExpiryConverter = passwordExpiryConverter;
        this.encryptionWrapperService = encryptionWrapperService;
        this.permissionsService = permissionsService;
        this.mailStandIn = mailStandIn;
        this.authorizationService = authorizationService;
    }

    public Optional<User> findOptionalUser(String username) {
        return username == null ? Optional.empty() : Optional.ofNullable(users.get(UsersUtil.lowerTrimUsername(username)));
    }

    public boolean isEmpty() {
        return users.isEmpty();
    }

    /**
     * Replaces the users with these, as an import of an export does.
     */
    public synchronized void importUsers(List<User> imported) {
        users.clear();
        imported.forEach(this::save);
    }

    /**
     * Stores the user, replacing one of the same name; a user without id is given the next one.
     *
     * @return the user as stored
     */
    public User save(User user) {
        User stored = user.getId() == 0 ? user.toBuilder().id(lastId.incrementAndGet()).build() : user;
        lastId.accumulateAndGet(stored.getId(), Math::max);
        users.put(UsersUtil.lowerTrimUsername(stored.getUsername()), stored);
        return stored;
    }

    /**
     * Creates the user, for an admin, as {@link #createUnchecked} does.
     */
    public User create(UserSpec spec, boolean passwordRequired, String customerName) {
        authorizationService.assertAdmin();
        return createUnchecked(spec, passwordRequired, customerName);
    }

    /**
     * Creates the user; with shouldInvite an invitation to complete the registration is recorded.
     *
     * @param passwordRequired refuse a user without password who is not invited
     * @param customerName     the name of the customer that the user belongs to, for the log
     */
    private synchronized User createUnchecked(UserSpec spec, boolean passwordRequired, String customerName) {
        if (StringUtils.isBlank(spec.getUsername())) {
            throw new BadRequestException("Username is required");
        }
        if (passwordRequired && StringUtils.isBlank(spec.getPassword()) && !spec.isShouldInvite()) {
            throw new BadRequestException("Password is required");
        }
        if (findOptionalUser(spec.getUsername()).isPresent()) {
            throw new ClientErrorException("User '" + spec.getUsername() + "' already exists", Response.Status.CONFLICT);
        }
        long now = ClockUtils.epochMillis();
        User user = save(toUser(spec, User.builder().created(now).realm(Realm.INTERNAL).status(UserStatus.ENABLED), true).build());
        if (spec.isShouldInvite()) {
            newInvitation(new Invitation(user.getUsername(), user.getEmail()));
        }
        log.info("Created user '{}' (customer '{}')", user.getUsername(), customerName);
        return user;
    }

    /**
     * Creates the user and answers the link that completes the registration.
     */
    public String createAndGetInvitationLink(UserSpec spec) {
        User user = createUnchecked(spec.toBuilder().shouldInvite(false).build(), false, null);
        return "/ui/register?token=" + newInvitation(new Invitation(user.getUsername(), user.getEmail()));
    }

    /**
     * Records an invitation to register the email, and mails it; when a user of that email exists
     * (one invited before), the invitation completes that user's registration.
     */
    public void invite(String email, String source, String subdomain) {
        if (StringUtils.isBlank(email)) {
            throw new BadRequestException("Invited email is required");
        }
        String invited = users.values().stream().filter(user -> email.equalsIgnoreCase(user.getEmail())).map(User::getUsername)
                .findFirst().orElse(null);
        sendInvitation(new Invitation(invited, email));
        log.info("Invited '{}' (source '{}', subdomain '{}')", email, source, subdomain);
    }

    /**
     * Completes the registration of an invitation's token: sets the password of the invited user,
     * or creates the invited email's user.
     *
     * @throws UserNotInvitedException for an unknown token
     */
    public void registration(UserRegistrationSpec spec) {
        Invitation invitation = spec.getRegistrationToken() == null ? null : invitations.remove(spec.getRegistrationToken());
        if (invitation == null) {
            throw new UserNotInvitedException("No invitation for this registration token");
        }
        UserSpec userSpec = UserSpec.builder().username(invitation.email()).email(invitation.email()).password(spec.getPassword())
                .customData(spec.getCustomData()).build();
        if (invitation.username() == null) {
            createUnchecked(userSpec, false, null);
            return;
        }
        User user = findByUsername(invitation.username());
        Map<String, CustomDatumSpec> customData = new LinkedHashMap<>(toSpecs(user.getCustomData()));
        if (spec.getCustomData() != null) {
            customData.putAll(spec.getCustomData());
        }
        save(toUser(userSpec.toBuilder().username(user.getUsername()).email(user.getEmail()).firstName(user.getFirstName())
                        .lastName(user.getLastName()).customData(customData).build(),
                user.toBuilder(), true).build());
    }

    public void assertNotAnonymousUser(String username) {
        if (ANONYMOUS.equals(UsersUtil.lowerTrimUsername(username))) {
            throw new BadRequestException("Editing the anonymous user is not allowed.");
        }
    }

    /**
     * Replaces the user's fields with the spec's; a null password keeps the current one.
     *
     * @param encodePassword whether the spec's password is in clear (else it is the stored hash)
     */
    public User replace(UserSpec spec, boolean encodePassword) {
        User user = findByUsername(spec.getUsername());
        return save(toUser(spec, user.toBuilder().username(user.getUsername()), encodePassword).build());
    }

    public void updateLastLogin(String username, long lastLoginTime, String lastLoginIp) {
        User user = findByUsername(username);
        save(user.toBuilder().lastLoginTime(lastLoginTime).lastLoginIp(lastLoginIp).build());
    }

    /**
     * Deletes the user, for an admin, as {@link #deleteAnonymous} does.
     */
    public void delete(String username) {
        authorizationService.assertAdmin();
        deleteAnonymous(username);
    }

    /**
     * Deletes the user, for a caller already checked.
     *
     * @throws NotFoundException when there is no such user
     */
    public void deleteAnonymous(String username) {
        if (users.remove(UsersUtil.lowerTrimUsername(username)) == null) {
            throw new NotFoundException("User '" + username + "' not found");
        }
        loginDelayPolicy.unlock(username);
    }

    /**
     * @throws NotFoundException when there is no such user
     */
    public User findByUsername(String username) {
        return findOptionalUser(username).orElseThrow(() -> new NotFoundException("User '" + username + "' not found"));
    }

    /**
     * @param forceEncrypted answer the sensitive custom data encrypted
     */
    public User findByUsername(String username, boolean forceEncrypted) {
        return withSensitiveData(findByUsername(username), forceEncrypted);
    }

    /**
     * The users that pass the filter, in name order, for an admin.
     */
    public List<User> findUsers(FindUsersFilter filter, boolean forceEncrypted) {
        authorizationService.assertAdmin();
        long expiryLimit = filter.getDaysToExpire() == null ? 0 : ClockUtils.epochMillis() + TimeUnit.DAYS.toMillis(filter.getDaysToExpire());
        return sorted(users.values().stream()
                .filter(user -> filter.getStatus() == null || filter.getStatus() == user.getStatus())
                .filter(user -> filter.getCustomData() == null || filter.getCustomData().entrySet().stream()
                        .allMatch(entry -> hasCustomDatum(user, entry.getKey(), entry.getValue(), filter.isExactKeyMatch())))
                .filter(user -> filter.getDaysToExpire() == null || passwordExpiryConverter.passwordExpiresAt(user) <= expiryLimit), forceEncrypted);
    }

    /**
     * Every user, in name order, for an admin.
     */
    public List<User> findAll(boolean forceEncrypted) {
        authorizationService.assertAdmin();
        return findAllAnonymous(forceEncrypted);
    }

    /**
     * Every user, in name order, whoever asks.
     *
     * @param forceEncrypted answer the sensitive custom data encrypted
     */
    public List<User> findAllAnonymous(boolean forceEncrypted) {
        return sorted(users.values().stream(), forceEncrypted);
    }

    /**
     * The latest login of any user, 0 when nobody has logged in.
     */
    public long getLastLoginTime() {
        return users.values().stream().mapToLong(User::getLastLoginTime).max().orElse(0);
    }

    public void unlockAllUsers() {
        loginDelayPolicy.unlockAll();
    }

    public void unlockUsers(Set<String> usernames) {
        if (usernames != null) {
            usernames.forEach(this::unlockUser);
        }
    }

    public void unlockUser(String username) {
        loginDelayPolicy.unlock(username);
    }

    /**
     * The names of the users whose custom data holds the key.
     */
    public Collection<String> findUsersByCustomData(String key) {
        return users.values().stream().filter(user -> user.getCustomData() != null && user.getCustomData().get(key) != null)
                .map(User::getUsername).sorted().toList();
    }

    /**
     * Marks these users, and no others, with the custom datum basicAuthWhiteListed; null or empty
     * marks nobody. Unknown names are passed over.
     */
    public void setWhiteListUsers(List<String> usernames) {
        Set<String> listed = usernames == null ? Set.of() : usernames.stream().map(UsersUtil::lowerTrimUsername).collect(Collectors.toSet());
        users.replaceAll((key, user) -> {
            boolean marked = user.getCustomData() != null && user.getCustomData().get(BASIC_AUTH_WHITE_LISTED) != null;
            if (marked == listed.contains(key)) {
                return user;
            }
            Map<String, CustomDatum> data = customDataOf(user);
            if (marked) {
                data.remove(BASIC_AUTH_WHITE_LISTED);
            } else {
                data.put(BASIC_AUTH_WHITE_LISTED, new CustomDatum("true", false, false));
            }
            return user.toBuilder().customData(new CustomData(data)).build();
        });
    }

    /**
     * Creates the user as {@link #create} does, for a caller already checked; a user whose internal
     * password is disabled (custom datum disabled_password) needs no password.
     */
    public User createAnonymous(UserSpec spec, boolean passwordRequired) {
        CustomDatumSpec passwordDisabled = spec.getCustomData() == null ? null
                : spec.getCustomData().get(UsersUtil.BuiltInUserProperty.disabled_password.name());
        return createUnchecked(spec, passwordRequired && (passwordDisabled == null || !Boolean.parseBoolean(passwordDisabled.getValue())), null);
    }

    /**
     * Changes what the request gives: the email, the password (which then counts as new and not
     * expired), and the role flags and SSH public key kept in the custom data. A null field keeps
     * the user's value.
     */
    public User edit(String username, EditUserRequest request) {
        User user = findByUsername(username);
        long now = ClockUtils.epochMillis();
        Map<String, CustomDatum> data = customDataOf(user);
        putFlag(data, UsersUtil.BuiltInUserProperty.artifactory_admin.name(), request.getAdmin());
        putFlag(data, UsersUtil.BuiltInUserProperty.updatable_profile.name(), request.getProfileUpdatable());
        putFlag(data, BLOCK_UI_VIEW, request.getDisableUiAccess());
        putFlag(data, UsersUtil.BuiltInUserProperty.disabled_password.name(), request.getInternalPasswordDisabled());
        putFlag(data, UsersUtil.BuiltInUserProperty.policy_viewer.name(), request.getPolicyViewer());
        putFlag(data, UsersUtil.BuiltInUserProperty.policy_manager.name(), request.getPolicyManager());
        putFlag(data, UsersUtil.BuiltInUserProperty.watch_manager.name(), request.getWatchManager());
        putFlag(data, UsersUtil.BuiltInUserProperty.reports_manager.name(), request.getReportsManager());
        if (request.getSsh() != null) {
            data.put(SSH_PUBLIC_KEY, new CustomDatum(request.getSsh(), false, false));
        }
        User.UserBuilder edited = user.toBuilder().customData(new CustomData(data)).modified(now);
        if (request.getEmail() != null) {
            edited.email(request.getEmail());
        }
        if (request.getPassword() != null) {
            edited.password(hashEncoderService.encode(request.getPassword())).passwordLastModified(now).credentialsExpired(false);
        }
        return save(edited.build());
    }

    /**
     * A page of the users that pass the filter, in the order of the sort column (the username when
     * none); the cursor is the value of that column in the last user of the page before. A page by
     * last login time does not end among users of the same time, as the next page begins after it.
     */
    public List<User> findUsersAnonymous(UserSort sort, boolean descendingOrder, FindAllUsersFilter filter, String cursor, long limit) {
        boolean byLastLogin = sort == UserSort.LAST_LOGIN_MILLIS;
        Comparator<Map.Entry<String, User>> order = byLastLogin
                ? Comparator.<Map.Entry<String, User>>comparingLong(entry -> entry.getValue().getLastLoginTime()).thenComparing(Map.Entry.comparingByKey())
                : Map.Entry.comparingByKey();
        String pattern = StringUtils.isEmpty(filter.getNameOrEmailPattern()) ? null : filter.getNameOrEmailPattern().toLowerCase();
        List<User> found = users.entrySet().stream()
                .filter(cursor == null ? entry -> true : afterCursor(cursor, byLastLogin, descendingOrder))
                .filter(entry -> pattern == null || entry.getKey().contains(pattern) || (filter.isMatchNameOrEmail()
                        && entry.getValue().getEmail() != null && entry.getValue().getEmail().toLowerCase().contains(pattern)))
                .filter(entry -> filter.getStatus() == null || filter.getStatus() == entry.getValue().getStatus())
                .filter(entry -> filter.getRealm() == null || filter.getRealm() == entry.getValue().getRealm())
                .filter(entry -> filter.getRepoMembersWithRole() == null || filter.getRepoMembersWithRole().contains(entry.getValue().getId()))
                .filter(entry -> !filter.isOnlyAdmin() || isEffectiveAdminUser(entry.getValue()))
                .sorted(descendingOrder ? order.reversed() : order)
                .map(Map.Entry::getValue)
                .toList();
        if (found.size() <= limit) {
            return found;
        }
        int end = (int) limit;
        while (byLastLogin && end > 0 && end < found.size() && found.get(end).getLastLoginTime() == found.get(end - 1).getLastLoginTime()) {
            end++;
        }
        return found.subList(0, end);
    }

    private static Predicate<Map.Entry<String, User>> afterCursor(String cursor, boolean byLastLogin, boolean descendingOrder) {
        if (byLastLogin) {
            long time;
            try {
                time = Long.parseLong(cursor);
            } catch (NumberFormatException e) {
                throw new BadRequestException("Invalid cursor: " + cursor);
            }
            return entry -> descendingOrder ? entry.getValue().getLastLoginTime() < time : entry.getValue().getLastLoginTime() > time;
        }
        String after = UsersUtil.lowerTrimUsername(cursor);
        return entry -> descendingOrder ? entry.getKey().compareTo(after) < 0 : entry.getKey().compareTo(after) > 0;
    }

    /**
     * As {@link #findUsersAnonymous}, for an admin; a null limit is no limit.
     */
    public List<User> findUsers(UserSort sort, boolean descendingOrder, FindAllUsersFilter filter, String cursor, Long limit) {
        authorizationService.assertAdmin();
        return findUsersAnonymous(sort, descendingOrder, filter, cursor, limit == null ? Long.MAX_VALUE : limit);
    }

    /**
     * The names of the admins, by their own flag or by a group's.
     */
    public Set<String> findAdminNames() {
        return users.values().stream().filter(this::isEffectiveAdminUser).map(User::getUsername).collect(Collectors.toCollection(TreeSet::new));
    }

    public int allUsersCount() {
        return users.size();
    }

    /**
     * The realms of the users, by name.
     */
    public Set<String> findDistinctUserRealms() {
        return users.values().stream().map(User::getRealm).filter(Objects::nonNull).map(Realm::getName).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * The users in the group of this name, in name order.
     */
    public List<User> findUsersByGroupNameAnonymous(String groupName) {
        return sorted(users.values().stream().filter(user -> isMember(user, groupName)), false);
    }

    /**
     * Deletes the users; none is deleted when one of them does not exist.
     *
     * @throws NotFoundException when there is no user of one of the names
     */
    public void deleteUsers(List<String> usernames) {
        Set<String> names = usernames.stream().map(UsersUtil::lowerTrimUsername).collect(Collectors.toSet());
        names.forEach(this::findByUsername);
        names.forEach(this::deleteAnonymous);
    }

    public boolean isUserPasswordExpired(User user) {
        return passwordExpiryConverter.passwordExpiresAt(user) <= ClockUtils.epochMillis();
    }

    /**
     * Creates the invited user, with a random password until the invitation is completed, and
     * mails the invitation; a user without username is named by the email.
     *
     * @param subdomain the subdomain of the request's base URL, for the log
     */
    public User createAndInviteUser(UserSpec spec, String subdomain) {
        if (StringUtils.isBlank(spec.getEmail())) {
            throw new BadRequestException("Invited email is required");
        }
        String username = StringUtils.isBlank(spec.getUsername()) ? UsersUtil.lowerTrimUsername(spec.getEmail()) : spec.getUsername();
        User user = createUnchecked(spec.toBuilder().username(username).password(randomSecret()).shouldInvite(false).build(), false, null);
        sendInvitation(new Invitation(user.getUsername(), user.getEmail()));
        log.info("Invited user '{}' (source '{}', subdomain '{}')", user.getUsername(), spec.getSource(), subdomain);
        return user;
    }

    /**
     * Invites each user as {@link #createAndInviteUser} does; one that cannot be invited (an
     * existing user, for one) is reported, not thrown.
     */
    public Collection<UserInviteRecord> createAndInviteUsers(List<UserSpec> specs, String subdomain) {
        return specs.stream().map(spec -> {
            String username = Objects.toString(UsersUtil.lowerTrimUsername(StringUtils.isBlank(spec.getUsername()) ? spec.getEmail() : spec.getUsername()), "");
            try {
                createAndInviteUser(spec, subdomain);
                return UserInviteRecord.builder().username(username).success(true).build();
            } catch (WebApplicationException e) {
                return UserInviteRecord.builder().username(username).success(false).errorMsg(e.getMessage()).build();
            }
        }).toList();
    }

    /**
     * Sets one custom datum of the user.
     *
     * @throws NotFoundException when there is no such user
     */
    public void createOrUpdateCustomDataAnonymous(String username, String key, String value, boolean sensitive, boolean clusterLocal) {
        User user = findByUsername(username);
        Map<String, CustomDatum> data = customDataOf(user);
        data.put(key, new CustomDatum(value, sensitive, clusterLocal));
        save(user.toBuilder().customData(new CustomData(data)).modified(ClockUtils.epochMillis()).build());
    }

    /**
     * The value of one custom datum of the user; null when the user, or the datum, does not exist.
     */
    public String getUserCustomDataAnonymous(String username, String key) {
        return findOptionalUser(username).map(User::getCustomData).map(data -> data.get(key)).map(CustomDatum::getValue).orElse(null);
    }

    /**
     * Mails the user a code that verifies the user's email (the mail stand-in logs it).
     *
     * @throws BadRequestException when the user has no email
     */
    public void sendVerifyEmail(User user) {
        if (StringUtils.isBlank(user.getEmail())) {
            throw new BadRequestException("The user has no email to verify");
        }
        int code = 100000 + random.nextInt(900000);
        emailVerifications.put(UsersUtil.lowerTrimUsername(user.getUsername()), new EmailVerification(user.getEmail(), code));
        mailStandIn.send(user.getEmail(), "Verify your email", "Your verification code is " + code);
    }

    /**
     * Marks the user's email verified, when the code is the one last sent to it.
     *
     * @throws BadRequestException for another code, or when the email changed since
     */
    public void verifyEmail(User user, Integer code) {
        String key = UsersUtil.lowerTrimUsername(user.getUsername());
        EmailVerification sent = emailVerifications.get(key);
        if (sent == null || code == null || sent.code() != code || !sent.email().equalsIgnoreCase(user.getEmail())) {
            throw new BadRequestException("Invalid verification code");
        }
        emailVerifications.remove(key);
        createOrUpdateCustomDataAnonymous(user.getUsername(), VERIFIED_EMAIL, sent.email(), false, false);
    }

    /**
     * An admin by the user's own flag, or by a group of the user with admin privileges.
     */
    public boolean isEffectiveAdminUser(User user) {
        if (user.isAdmin()) {
            return true;
        }
        List<String> groupNames = user.getGroups() == null ? List.of() : user.getGroups().stream().map(UserGroup::getName).toList();
        return groupsService.findByNames(groupNames, false).stream().anyMatch(GroupsService::isAdmin);
    }

    /**
     * Whether the user, or one of the groups, may manage webhooks: every action on the resource
     * "system" of the internal permission "internal:webhook".
     */
    public boolean hasManageWebhookPermission(String username, List<String> groupNames) {
        return permissionsService.hasInternalPermission(username, groupNames, WEBHOOK_PERMISSION_NAME, WEBHOOK_RESOURCE, WEBHOOK_ACTIONS);
    }

    /**
     * Gives the user the webhook actions of {@link #hasManageWebhookPermission}, or takes them away;
     * nothing is written when the user already is as asked.
     */
    public void updateManageWebhook(String username, boolean manageWebhook) {
        if (hasManageWebhookPermission(username, List.of()) == manageWebhook) {
            return;
        }
        if (manageWebhook) {
            permissionsService.addPermissionActionForInternalPermission(username, PermissionPrincipalType.USER, WEBHOOK_PERMISSION_NAME,
                    WEBHOOK_RESOURCE, WEBHOOK_ACTIONS);
        } else {
            permissionsService.deletePermissionActionForInternalPermission(username, PermissionPrincipalType.USER, WEBHOOK_PERMISSION_NAME,
                    WEBHOOK_RESOURCE);
        }
    }

    /**
     * Adds the user to the groups to add and takes it out of those to remove (not being in one is
     * no error).
     *
     * @return the names of the user's groups after the change
     * @throws NotFoundException   when there is no such user
     * @throws BadRequestException when a group to add does not exist
     */
    public Set<String> manageGroupsAnonymous(String username, UpdateUserGroupsRequest request) {
        User user = findByUsername(username);
        List<Group> added = groupsService.findByNames(List.copyOf(request.getAdd()), false);
        if (added.size() != request.getAdd().size()) {
            throw new BadRequestException("One or more of the groups in the request was not found");
        }
        Set<String> removed = request.getRemove().stream().map(String::toLowerCase).collect(Collectors.toSet());
        Map<String, UserGroup> groups = new LinkedHashMap<>();
        Stream.concat(user.getGroups() == null ? Stream.empty() : user.getGroups().stream(), added.stream().map(group -> new UserGroup(group.getName())))
                .filter(group -> !removed.contains(group.getName().toLowerCase()))
                .forEach(group -> groups.putIfAbsent(group.getName().toLowerCase(), group));
        User saved = save(user.toBuilder().groups(Set.copyOf(groups.values())).modified(ClockUtils.epochMillis()).build());
        return saved.getGroups().stream().map(UserGroup::getName).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * The names of the users in the group.
     */
    public Set<String> findUsersByGroupAnonymous(Group group) {
        return users.values().stream()
                .filter(user -> isMember(user, group.getName()))
                .map(User::getUsername)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Marks the user's password expired, until it is changed or revalidated.
     */
    public void expireUserPassword(String username) {
        save(findByUsername(username).toBuilder().credentialsExpired(true).build());
    }

    /**
     * Sets the user's password; it counts as new and not expired.
     *
     * @throws IllegalArgumentException for a blank password
     */
    public void changePassword(String username, String password) {
        ArgUtils.requireNonBlank(password, "invalid input, password cannot be empty");
        long now = ClockUtils.epochMillis();
        save(findByUsername(username).toBuilder().password(hashEncoderService.encode(password)).passwordLastModified(now)
                .credentialsExpired(false).modified(now).build());
    }

    /**
     * Marks the password of every user who has one (users of an external realm have none) expired.
     */
    public void expireAllUsersPasswords() {
        users.replaceAll((key, user) -> user.getPassword() == null || user.isCredentialsExpired() ? user
                : user.toBuilder().credentialsExpired(true).build());
    }

    /**
     * Makes every expired password valid again: the mark of expiry is cleared, and a password
     * expired by the expiration policy counts from now.
     */
    public void revalidateUsersPasswords() {
        long now = ClockUtils.epochMillis();
        users.replaceAll((key, user) -> revalidated(user, now));
    }

    /**
     * Makes the user's expired password valid again, as {@link #revalidateUsersPasswords} does for
     * every user.
     */
    public void revalidateUserPassword(String username) {
        save(revalidated(findByUsername(username), ClockUtils.epochMillis()));
    }

    private User revalidated(User user, long now) {
        User revalidated = user.isCredentialsExpired() ? user.toBuilder().credentialsExpired(false).build() : user;
        return passwordExpiryConverter.passwordExpiresAt(revalidated) <= now
                ? revalidated.toBuilder().passwordLastModified(now).build() : revalidated;
    }

    /**
     * Moves the users of one realm to another.
     *
     * @return how many users were moved
     */
    public int updateRealms(Realm oldRealm, Realm newRealm) {
        AtomicLong updated = new AtomicLong();
        users.replaceAll((key, user) -> {
            if (user.getRealm() != oldRealm) {
                return user;
            }
            updated.incrementAndGet();
            return user.toBuilder().realm(newRealm).modified(ClockUtils.epochMillis()).build();
        });
        return updated.intValue();
    }

    private static boolean isMember(User user, String groupName) {
        return user.getGroups() != null && user.getGroups().stream().anyMatch(userGroup -> userGroup.getName().equalsIgnoreCase(groupName));
    }

    /**
     * A changeable copy of the user's custom data.
     */
    private static Map<String, CustomDatum> customDataOf(User user) {
        return new LinkedHashMap<>(user.getCustomData() == null ? Map.of() : user.getCustomData().toMap());
    }

    private static void putFlag(Map<String, CustomDatum> data, String key, Boolean value) {
        if (value != null) {
            data.put(key, new CustomDatum(String.valueOf(value), false, false));
        }
    }

    private String newInvitation(Invitation invitation) {
        String value = randomSecret();
        invitations.put(value, invitation);
        return value;
    }

    private void sendInvitation(Invitation invitation) {
        mailStandIn.send(invitation.email(), "You are invited", "Complete your registration at /ui/register?token=" + newInvitation(invitation));
    }

    private String randomSecret() {
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        return HexFormat.of().formatHex(secret);
    }

    private User.UserBuilder toUser(UserSpec spec, User.UserBuilder user, boolean encodePassword) {
        long now = ClockUtils.epochMillis();
        if (spec.getGroups() != null && !groupsService.allExist(spec.getGroups())) {
            throw new BadRequestException("One or more of the groups in the request was not found");
        }
        User current = user.build();
        String password = spec.getPassword() == null ? current.getPassword()
                : encodePassword ? hashEncoderService.encode(spec.getPassword()) : spec.getPassword();
        return user.username(spec.getUsername())
                .email(spec.getEmail())
                .firstName(spec.getFirstName())
                .lastName(spec.getLastName())
                .realm(spec.getRealm() == null ? current.getRealm() : spec.getRealm())
                .status(spec.getStatus() == null ? current.getStatus() : spec.getStatus())
                .allowedIps(spec.getAllowedIps() == null ? Objects.requireNonNullElse(current.getAllowedIps(), Set.of("*")) : Set.copyOf(spec.getAllowedIps()))
                .customData(toCustomData(spec.getCustomData()))
                .groups(spec.getGroups() == null ? Objects.requireNonNullElse(current.getGroups(), Set.of())
                        : spec.getGroups().stream().map(UserGroup::new).collect(Collectors.toSet()))
                .password(password)
                .passwordLastModified(Objects.equals(password, current.getPassword()) ? current.getPasswordLastModified() : now)
                .credentialsExpired(spec.getPasswordExpired() == null ? current.isCredentialsExpired() : spec.getPasswordExpired())
                .modified(now);
    }

    private static CustomData toCustomData(Map<String, CustomDatumSpec> specs) {
        Map<String, CustomDatum> data = new LinkedHashMap<>();
        if (specs != null) {
            specs.forEach((key, spec) -> data.put(key, new CustomDatum(spec.getValue(), spec.isSensitive(), spec.isClusterLocal())));
        }
        return new CustomData(data);
    }

    private static Map<String, CustomDatumSpec> toSpecs(CustomData customData) {
        Map<String, CustomDatumSpec> specs = new LinkedHashMap<>();
        customData.toMap().forEach((key, datum) -> specs.put(key, CustomDatumSpec.builder().value(datum.getValue())
                .sensitive(datum.isSensitive()).clusterLocal(datum.isClusterLocal()).build()));
        return specs;
    }

    private static boolean hasCustomDatum(User user, String key, String value, boolean exactKeyMatch) {
        return user.getCustomData() != null && user.getCustomData().toMap().entrySet().stream()
                .anyMatch(entry -> (exactKeyMatch ? entry.getKey().equals(key) : entry.getKey().startsWith(key))
                        && (value == null || value.equals(entry.getValue().getValue())));
    }

    private List<User> sorted(Stream<User> found, boolean forceEncrypted) {
        return found.sorted(Comparator.comparing(User::getUsername)).map(user -> withSensitiveData(user, forceEncrypted)).toList();
    }

    private User withSensitiveData(User user, boolean forceEncrypted) {
        if (!forceEncrypted) {
            return user;
        }
        Map<String, CustomDatum> data = new LinkedHashMap<>();
        user.getCustomData().toMap().forEach((key, datum) -> data.put(key, !datum.isSensitive() ? datum
                : new CustomDatum(encryptionWrapperService.getMasterEncryptionWrapper().encrypt(datum.getValue()), true, datum.isClusterLocal())));
        return user.toBuilder().customData(new CustomData(data)).build();
    }

}
